/*
 * Shows the about screen, whose info text is filled from a format string, along with a set of
 * tappable rows. Every row goes through one click handler, which either opens a dialog or hands an
 * intent to another app, and then logs an analytics event named after the row. The share and email
 * rows act and log only when some app can handle their intent. A long press on the licenses row
 * opens the debug info screen instead of the dialog. Because finish is overridden, closing the
 * screen always plays a custom transition.
 */
package com.melnovik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.base.BaseActivity;

public class AboutActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose presses arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView infoTextView = (TextView) findViewById(R.id.tv_about_text);
        // about_info is a format string, and the fixed text fills its placeholder.
        infoTextView.setText(getString(R.string.about_info, "1.0.1"));

        findViewById(R.id.tv_changelog).setOnClickListener(this);
        findViewById(R.id.tv_rate).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.tv_oss_licenses).setOnClickListener(this);
        // This view has both listeners, and onLongClick returns true, so a long press is consumed
        // and does not also fire onClick.
        findViewById(R.id.tv_oss_licenses).setOnLongClickListener(this);
        findViewById(R.id.ll_about_email).setOnClickListener(this);
        findViewById(R.id.ll_about_plus).setOnClickListener(this);
        findViewById(R.id.ll_about_other_apps).setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after super.finish, so it applies to the up button and to
        // every other path that ends in finish.
        overridePendingTransition(R.anim.activity_finish_transition_enter, R.anim.activity_finish_transition_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_changelog:
                showChangelogDialog();
                analytics.logEvent("changelog_click", null);
                break;

            case R.id.tv_rate:
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the store URL from resources with whichever app handles ACTION_VIEW for
                // it.
                marketIntent.setData(Uri.parse(getString(R.string.config_play_store_app_url)));

                startActivity(marketIntent);
                analytics.logEvent("rate_app_click", null);
                break;

            case R.id.tv_share:
                // The shared text embeds the same store URL used by the rate row.
                Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setText(getString(R.string.about_share_text, getString(R.string.config_play_store_app_url)))
                        .getIntent();

                // If nothing can handle the intent, the tap does nothing and no event is logged.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(shareIntent);
                    analytics.logEvent("share_click", null);
                }
                break;

            case R.id.tv_oss_licenses:
                showOssLicensesDialog();
                analytics.logEvent("licenses_click", null);
                break;

            case R.id.ll_about_email:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                // EXTRA_EMAIL takes an array of recipients, and here it holds the single
                // configured address.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.config_mail_address)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_contact_email_subject));

                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                    analytics.logEvent("contact_email_click", null);
                }
                break;

            case R.id.ll_about_plus:
                Intent plusIntent = new Intent(Intent.ACTION_VIEW);
                plusIntent.setData(Uri.parse(getString(R.string.config_url_gplus_comunity)));

                startActivity(plusIntent);
                analytics.logEvent("gplus_community_click", null);
                break;

            case R.id.ll_about_other_apps:
                Intent devIntent = new Intent(Intent.ACTION_VIEW);
                devIntent.setData(Uri.parse(getString(R.string.config_play_store_dev_url)));

                startActivity(devIntent);
                analytics.logEvent("otherapps_click", null);
                break;
        }
    }

    private void showOssLicensesDialog() {
        // The custom view exists once the dialog is shown, so it is searched for the text view
        // after show(). The true flag wraps the view in a scroll view, unlike the changelog
        // dialog.
        TextView licensesTextView = (TextView) new MaterialDialog.Builder(this)
                .title(R.string.dialog_oss_copyright_oss_heading)
                .customView(R.layout.dialog_oss_licenses, true)
                .positiveText(android.R.string.ok)
                .show()
                .getCustomView()
                .findViewById(R.id.tv_oss_copyright_text);
        // The licenses text is stored as HTML in resources and is parsed so that its markup
        // renders.
        licensesTextView.setText(Html.fromHtml(getString(R.string.dialog_oss_copyright_oss_text)));
    }

    private void showChangelogDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_changelog_title)
                .customView(R.layout.dialog_changelog, false)
                .positiveText(android.R.string.ok)
                .show();
    }

    @Override
    public boolean onLongClick(View v) {
        startActivity(new Intent(this, DebugInfoActivity.class));
        return true;
    }
}
