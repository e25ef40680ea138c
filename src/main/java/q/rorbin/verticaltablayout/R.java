package q.rorbin.verticaltablayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int indicator_color = 2130903392;
        public static final int indicator_corners = 2130903393;
        public static final int indicator_gravity = 2130903394;
        public static final int indicator_width = 2130903395;
        public static final int tab_height = 2130903688;
        public static final int tab_margin = 2130903689;
        public static final int tab_mode = 2130903690;

        private attr() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131034164;
        public static final int colorPrimary = 2131034165;
        public static final int colorPrimaryDark = 2131034166;

        private color() {
        }
    }

    public static final class drawable {
        public static final int man_01_none = 2131165422;
        public static final int man_01_pressed = 2131165423;
        public static final int man_02_none = 2131165424;
        public static final int man_02_pressed = 2131165425;
        public static final int man_03_none = 2131165426;
        public static final int man_03_pressed = 2131165427;
        public static final int man_04_none = 2131165428;
        public static final int man_04_pressed = 2131165429;

        private drawable() {
        }
    }

    public static final class id {
        public static final int fill = 2131230913;
        public static final int fixed = 2131230918;
        public static final int left = 2131230999;
        public static final int right = 2131231142;
        public static final int scrollable = 2131231157;

        private id() {
        }
    }

    public static final class layout {
        public static final int item_qtabview = 2131427433;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755037;

        private string() {
        }
    }

    public static final class styleable {
        /**
         * <p>This symbol is the offset where the {@link q.rorbin.verticaltablayout.R.attr#indicator_color}
         * attribute's value can be found in the {@link #VerticalTabLayout} array.
         */
        public static final int VerticalTabLayout_indicator_color = 0;
        /**
         * <p>This symbol is the offset where the {@link q.rorbin.verticaltablayout.R.attr#indicator_corners}
         * attribute's value can be found in the {@link #VerticalTabLayout} array.
         */
        public static final int VerticalTabLayout_indicator_corners = 1;
        /**
         * <p>This symbol is the offset where the {@link q.rorbin.verticaltablayout.R.attr#indicator_gravity}
         * attribute's value can be found in the {@link #VerticalTabLayout} array.
         */
        public static final int VerticalTabLayout_indicator_gravity = 2;
        /**
         * <p>This symbol is the offset where the {@link q.rorbin.verticaltablayout.R.attr#indicator_width}
         * attribute's value can be found in the {@link #VerticalTabLayout} array.
         */
        public static final int VerticalTabLayout_indicator_width = 3;
        /**
         * <p>This symbol is the offset where the {@link q.rorbin.verticaltablayout.R.attr#tab_height}
         * attribute's value can be found in the {@link #VerticalTabLayout} array.
         */
        public static final int VerticalTabLayout_tab_height = 4;
        /**
         * <p>This symbol is the offset where the {@link q.rorbin.verticaltablayout.R.attr#tab_margin}
         * attribute's value can be found in the {@link #VerticalTabLayout} array.
         */
        public static final int VerticalTabLayout_tab_margin = 5;
        /**
         * <p>This symbol is the offset where the {@link q.rorbin.verticaltablayout.R.attr#tab_mode}
         * attribute's value can be found in the {@link #VerticalTabLayout} array.
         */
        public static final int VerticalTabLayout_tab_mode = 6;
        public static final int[] VerticalTabLayout = {2130903392, 2130903393, 2130903394, 2130903395, 2130903688, 2130903689, 2130903690};

        private styleable() {
        }
    }
}
