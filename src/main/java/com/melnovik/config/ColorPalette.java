package com.melnovik.config;

/**
 * Material colours: colors gives the trigger type colours by index, primaryColors and shadeColors
 * (one row of shades per primary colour) are the colour picker's presets.
 */
public class ColorPalette {

    public int[] colors = new int[]{
            0xffF44336, 0xffE91E63, 0xff9C27B0, 0xff673AB7, 0xff3F51B5, 0xff2196F3, 0xff03A9F4, 0xff00BCD4,
            0xff009688, 0xff4CAF50, 0xff8BC34A, 0xffCDDC39, 0xffFFC107, 0xffFF9800, 0xffFF5722, 0xff795548
    };

    public int[] primaryColors = colors;

    public int[][] shadeColors = new int[][]{
            {0xffEF9A9A, 0xffF44336, 0xffC62828}, {0xffF48FB1, 0xffE91E63, 0xffAD1457},
            {0xffCE93D8, 0xff9C27B0, 0xff6A1B9A}, {0xffB39DDB, 0xff673AB7, 0xff4527A0},
            {0xff9FA8DA, 0xff3F51B5, 0xff283593}, {0xff90CAF9, 0xff2196F3, 0xff1565C0},
            {0xff81D4FA, 0xff03A9F4, 0xff0277BD}, {0xff80DEEA, 0xff00BCD4, 0xff00838F},
            {0xff80CBC4, 0xff009688, 0xff00695C}, {0xffA5D6A7, 0xff4CAF50, 0xff2E7D32},
            {0xffC5E1A5, 0xff8BC34A, 0xff558B2F}, {0xffE6EE9C, 0xffCDDC39, 0xff9E9D24},
            {0xffFFE082, 0xffFFC107, 0xffFF8F00}, {0xffFFCC80, 0xffFF9800, 0xffEF6C00},
            {0xffFFAB91, 0xffFF5722, 0xffD84315}, {0xffBCAAA4, 0xff795548, 0xff4E342E}
    };
}
