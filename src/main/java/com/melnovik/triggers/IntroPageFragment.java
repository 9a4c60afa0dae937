/*
 * Shows one intro page: a title, an image and a description, each given as a resource id.
 * newInstance stores the ids in the arguments Bundle, onCreate copies them into fields, and
 * onCreateView inflates the page layout and binds them to its three views.
 */
package com.melnovik.triggers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovik.R;

public class IntroPageFragment extends Fragment{
    private int titleRes;
    private int imageRes;
    private int descRes;

    /**
     * Resource ids travel in the arguments Bundle. The keys "title", "drawable" and "desc" must
     * match the reads in onCreate(Bundle) below.
     */
    public static IntroPageFragment newInstance(int titleRes, int drawRes, int descRes) {
        IntroPageFragment fragment = new IntroPageFragment();

        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("drawable", drawRes);
        args.putInt("desc", descRes);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from the arguments rather than constructor fields lets the values survive when
        // the system re-creates the fragment with its saved arguments.
        titleRes = getArguments().getInt("title");
        imageRes = getArguments().getInt("drawable");
        descRes = getArguments().getInt("desc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_intro_page, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView description = (TextView) view.findViewById(R.id.description);

        title.setText(titleRes);
        image.setImageResource(imageRes);
        description.setText(descRes);

        return view;
    }
}
