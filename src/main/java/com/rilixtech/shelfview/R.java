package com.rilixtech.shelfview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cancelIconDrawable = 2130903160;
        public static final int cancelIconHeight = 2130903161;
        public static final int cancelIconWidth = 2130903162;
        public static final int cancelable = 2130903163;
        public static final int currentProgress = 2130903292;
        public static final int determinateBackgroundColor = 2130903314;
        public static final int determinateBackgroundDrawable = 2130903315;
        public static final int finishBackgroundColor = 2130903387;
        public static final int finishBackgroundDrawable = 2130903388;
        public static final int finishIconDrawable = 2130903389;
        public static final int finishIconHeight = 2130903390;
        public static final int finishIconWidth = 2130903391;
        public static final int hideOnFinish = 2130903441;
        public static final int idleBackgroundColor = 2130903460;
        public static final int idleBackgroundDrawable = 2130903461;
        public static final int idleIconDrawable = 2130903462;
        public static final int idleIconHeight = 2130903463;
        public static final int idleIconWidth = 2130903464;
        public static final int indeterminateBackgroundColor = 2130903468;
        public static final int indeterminateBackgroundDrawable = 2130903469;
        public static final int maxProgress = 2130903632;
        public static final int npb_current = 2130903665;
        public static final int npb_max = 2130903666;
        public static final int npb_reached_bar_height = 2130903667;
        public static final int npb_reached_color = 2130903668;
        public static final int npb_scale = 2130903669;
        public static final int npb_text_color = 2130903670;
        public static final int npb_text_offset = 2130903671;
        public static final int npb_text_prefix = 2130903672;
        public static final int npb_text_size = 2130903673;
        public static final int npb_text_suffix = 2130903674;
        public static final int npb_text_visibility = 2130903675;
        public static final int npb_typeface_assets_path = 2130903676;
        public static final int npb_unreached_bar_height = 2130903677;
        public static final int npb_unreached_color = 2130903678;
        public static final int numberProgressBarStyle = 2130903680;
        public static final int progressDeterminateColor = 2130903729;
        public static final int progressIndeterminateColor = 2130903730;
        public static final int progressIndeterminateSweepAngle = 2130903731;
        public static final int progressMargin = 2130903733;
        public static final int progressWidth = 2130903734;
        public static final int shv_no_image_found = 2130903777;
        public static final int shv_title_as_placeholder = 2130903778;
        public static final int state = 2130903801;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099727;
        public static final int activity_vertical_margin = 2131099728;
        public static final int book_height = 2131099730;
        public static final int book_margin_bottom = 2131099731;
        public static final int book_width = 2131099732;
        public static final int fab_margin = 2131099797;
        public static final int grid_column_width = 2131099801;
        public static final int shelf_list_item_height = 2131100046;
        public static final int shelf_spacing = 2131100047;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int book_spine_grey_blend = 2131165283;
        public static final int book_spine_white_blend = 2131165284;
        public static final int grid_item_background_center = 2131165333;
        public static final int grid_item_background_left = 2131165334;
        public static final int grid_item_background_right = 2131165335;
        public static final int ic_cancel = 2131165340;
        public static final int ic_circle_red = 2131165344;
        public static final int ic_default_cancel = 2131165352;
        public static final int ic_default_download = 2131165353;
        public static final int ic_default_finish = 2131165354;
        public static final int ic_download = 2131165356;
        public static final int ic_finish = 2131165363;

        private drawable() {
        }
    }

    public static final class id {
        public static final int DETERMINATE = 2131230734;
        public static final int FINISHED = 2131230735;
        public static final int IDLE = 2131230737;
        public static final int INDETERMINATE = 2131230738;
        public static final int book_background_rly = 2131230830;
        public static final int book_cover_id_tv = 2131230831;
        public static final int book_cover_imv = 2131230832;
        public static final int book_cover_not_found_tv = 2131230833;
        public static final int book_cover_read_progress_npb = 2131230834;
        public static final int book_cover_rly = 2131230835;
        public static final int book_download = 2131230836;
        public static final int book_download_in_progress = 2131230837;
        public static final int book_loader = 2131230838;
        public static final int book_title = 2131230839;
        public static final int downloadProgress = 2131230901;
        public static final int iVHasNewVersion = 2131230961;
        public static final int invisible = 2131230972;
        public static final int iv_cancel_download = 2131230975;
        public static final int load_pgb = 2131231000;
        public static final int shelf_background = 2131231122;
        public static final int spine_grey_view = 2131231138;
        public static final int spine_white_view = 2131231139;
        public static final int visible = 2131231246;

        private id() {
        }
    }

    public static final class integer {
        public static final int book_height = 2131296259;
        public static final int book_width = 2131296260;
        public static final int shelf_column_width = 2131296278;
        public static final int shelf_list_item = 2131296279;

        private integer() {
        }
    }

    public static final class layout {
        public static final int book_cover = 2131427368;
        public static final int book_shelf_grid_item = 2131427369;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static final int NumberProgressBar_Beauty_Red = 2131820803;
        public static final int NumberProgressBar_Default = 2131820804;
        public static final int NumberProgressBar_Funny_Orange = 2131820805;
        public static final int NumberProgressBar_Grace_Yellow = 2131820806;
        public static final int NumberProgressBar_Passing_Green = 2131820807;
        public static final int NumberProgressBar_Relax_Blue = 2131820808;
        public static final int NumberProgressBar_Twinkle_Night = 2131820809;
        public static final int NumberProgressBar_Warning_Red = 2131820810;

        private style() {
        }
    }

    public static final class styleable {
        public static final int DownloadButtonProgress_cancelIconDrawable = 0;
        public static final int DownloadButtonProgress_cancelIconHeight = 1;
        public static final int DownloadButtonProgress_cancelIconWidth = 2;
        public static final int DownloadButtonProgress_cancelable = 3;
        public static final int DownloadButtonProgress_currentProgress = 4;
        public static final int DownloadButtonProgress_determinateBackgroundColor = 5;
        public static final int DownloadButtonProgress_determinateBackgroundDrawable = 6;
        public static final int DownloadButtonProgress_finishBackgroundColor = 7;
        public static final int DownloadButtonProgress_finishBackgroundDrawable = 8;
        public static final int DownloadButtonProgress_finishIconDrawable = 9;
        public static final int DownloadButtonProgress_finishIconHeight = 10;
        public static final int DownloadButtonProgress_finishIconWidth = 11;
        public static final int DownloadButtonProgress_hideOnFinish = 12;
        public static final int DownloadButtonProgress_idleBackgroundColor = 13;
        public static final int DownloadButtonProgress_idleBackgroundDrawable = 14;
        public static final int DownloadButtonProgress_idleIconDrawable = 15;
        public static final int DownloadButtonProgress_idleIconHeight = 16;
        public static final int DownloadButtonProgress_idleIconWidth = 17;
        public static final int DownloadButtonProgress_indeterminateBackgroundColor = 18;
        public static final int DownloadButtonProgress_indeterminateBackgroundDrawable = 19;
        public static final int DownloadButtonProgress_maxProgress = 20;
        public static final int DownloadButtonProgress_progressDeterminateColor = 21;
        public static final int DownloadButtonProgress_progressIndeterminateColor = 22;
        public static final int DownloadButtonProgress_progressIndeterminateSweepAngle = 23;
        public static final int DownloadButtonProgress_progressMargin = 24;
        public static final int DownloadButtonProgress_progressWidth = 25;
        public static final int DownloadButtonProgress_state = 26;
        public static final int NumberProgressBar_npb_current = 0;
        public static final int NumberProgressBar_npb_max = 1;
        public static final int NumberProgressBar_npb_reached_bar_height = 2;
        public static final int NumberProgressBar_npb_reached_color = 3;
        public static final int NumberProgressBar_npb_scale = 4;
        public static final int NumberProgressBar_npb_text_color = 5;
        public static final int NumberProgressBar_npb_text_offset = 6;
        public static final int NumberProgressBar_npb_text_prefix = 7;
        public static final int NumberProgressBar_npb_text_size = 8;
        public static final int NumberProgressBar_npb_text_suffix = 9;
        public static final int NumberProgressBar_npb_text_visibility = 10;
        public static final int NumberProgressBar_npb_typeface_assets_path = 11;
        public static final int NumberProgressBar_npb_unreached_bar_height = 12;
        public static final int NumberProgressBar_npb_unreached_color = 13;
        public static final int ShelfView_shv_no_image_found = 0;
        public static final int ShelfView_shv_title_as_placeholder = 1;
        public static final int Themes_numberProgressBarStyle = 0;
        public static final int[] DownloadButtonProgress = new int[]{R.attr.cancelIconDrawable, R.attr.cancelIconHeight, R.attr.cancelIconWidth, R.attr.cancelable, R.attr.currentProgress, R.attr.determinateBackgroundColor, R.attr.determinateBackgroundDrawable, R.attr.finishBackgroundColor, R.attr.finishBackgroundDrawable, R.attr.finishIconDrawable, R.attr.finishIconHeight, R.attr.finishIconWidth, R.attr.hideOnFinish, R.attr.idleBackgroundColor, R.attr.idleBackgroundDrawable, R.attr.idleIconDrawable, R.attr.idleIconHeight, R.attr.idleIconWidth, R.attr.indeterminateBackgroundColor, R.attr.indeterminateBackgroundDrawable, R.attr.maxProgress, R.attr.progressDeterminateColor, R.attr.progressIndeterminateColor, R.attr.progressIndeterminateSweepAngle, R.attr.progressMargin, R.attr.progressWidth, R.attr.state};
        public static final int[] NumberProgressBar = new int[]{R.attr.npb_current, R.attr.npb_max, R.attr.npb_reached_bar_height, R.attr.npb_reached_color, R.attr.npb_scale, R.attr.npb_text_color, R.attr.npb_text_offset, R.attr.npb_text_prefix, R.attr.npb_text_size, R.attr.npb_text_suffix, R.attr.npb_text_visibility, R.attr.npb_typeface_assets_path, R.attr.npb_unreached_bar_height, R.attr.npb_unreached_color};
        public static final int[] ShelfView = new int[]{R.attr.shv_no_image_found, R.attr.shv_title_as_placeholder};
        public static final int[] Themes = new int[]{R.attr.numberProgressBarStyle};

        private styleable() {
        }
    }
}
