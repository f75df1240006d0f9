package com.mellemex.player;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 2130837507, card = 2130837510, cardStroke = 2130837511, text = 2130837514, muted = 2130837513, btn = 2130837508, btnPressed = 2130837509;
        public static int accent = 2130837504, accentB = 2130837505, good = 2130837512, warn = 2130837515, bad = 2130837506;
    }

    public static final class id {
        private id() {}
        public static int chipTitle = 2130968614, chipState = 2130968613, chipA = 2130968603, chipB = 2130968604, chipPos = 2130968610, gain = 2130968617;
        public static int chipPath = 2130968609, chipBar = 2130968606, chipDur = 2130968607, chipLyric = 2130968608, chipSeek = 2130968612, balance = 2130968576, gainLabel = 2130968618, balanceLabel = 2130968577;
        public static int setFile = 2130968637, setPath = 2130968640, setFormat = 2130968638, setLyrics = 2130968639, setError = 2130968636;
        public static int navPlay = 2130968625, navBookmarks = 2130968623, navLists = 2130968624;
        public static int pagePlay = 2130968630, pageBookmarks = 2130968628, pageLists = 2130968629;
        public static int listHint = 2130968619, queueList = 2130968633, queueEmpty = 2130968631;
        public static int versionText = 2130968644;
        public static int segFiles = 2130968635, segBookmarks = 2130968634, btnMode = 2130968587;
        public static int bookmarkList = 2130968579, bookmarkEmpty = 2130968578;
        public static int chipRoot = 2130968611, chipBadge = 2130968605;
        public static int btnPlay = 2130968591, btnPrev = 2130968592, btnNext = 2130968588, btnLoop = 2130968586, btnRepeat = 2130968598;
        public static int btnPickFile = 2130968589, btnPickLrc = 2130968590, btnClearSlot = 2130968584, btnSlotOn = 2130968602;
        public static int btnSave = 2130968600, btnSaveBookmark = 2130968601, btnAddBookmark = 2130968580, btnExitQueue = 2130968585;
        public static int btnQueueAdd = 2130968593, btnQueueClear = 2130968594, btnQueueFolder = 2130968595, btnQueuePlay = 2130968596, btnRelink = 2130968597;
        public static int btnBackup = 2130968582, btnRestore = 2130968599, btnCheckUpdate = 2130968583, btnAutoUpdate = 2130968581;
        public static int comboTitle = 2130968616, comboSub = 2130968615, queueLine = 2130968632;
        public static int lyric1 = 2130968620, lyric2 = 2130968621, lyric3 = 2130968622;
        public static int outputLine = 2130968627, outputDetail = 2130968626, settingsPanel = 2130968641, warning = 2130968645;
        public static int tabA = 2130968642, tabB = 2130968643;
    }

    public static final class array {
        private array() {}
        public static int queue_menu_files = 2130771970, queue_menu_bookmarks = 2130771969, bookmark_menu = 2130771968;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131034112;
        public static int slot_chip = 2131034113;
    }

    public static final class string {
        public static int app_name = 2131165186;
        public static int set_no_file = 2131165326;
        public static int path_resample = 2131165304, path_bitperfect = 2131165300, path_mix = 2131165303;
        public static int state_off = 2131165333, state_playing = 2131165335, state_paused = 2131165334, state_ended = 2131165331, state_error = 2131165332;
        public static int balance_left = 2131165193, balance_center = 2131165192, balance_right = 2131165194;
        public static int not_selected = 2131165286, fmt_lossless = 2131165255, fmt_lossy = 2131165256;
        public static int err_unsupported = 2131165254, err_io = 2131165244, err_unknown = 2131165252, err_no_permission = 2131165247, err_not_found = 2131165248;
        public static int err_no_decoder = 2131165246, err_output_open = 2131165249, err_output_start = 2131165250;
        public static int err_aaudio = 2131165240, err_no_audio_track = 2131165245, err_bad_format = 2131165241, err_rate_ratio = 2131165251;
        public static int err_corrupt = 2131165243, err_bad_rate = 2131165242, err_unknown_format = 2131165253;
        public static int lyrics_none = 2131165270;
        public static int lyrics_none_hint = 2131165271, lyrics_unsynced_tap = 2131165279, lyrics_unsynced_suffix = 2131165278;
        public static int tab_label = 2131165336, chip_no_file = 2131165225, chip_hint = 2131165224;
        public static int upd_checking = 2131165354, upd_found = 2131165370, upd_latest = 2131165374, upd_failed = 2131165369, upd_check_failed = 2131165352;
        public static int upd_check_failed_msg = 2131165353;
        public static int add = 2131165184, add_all = 2131165185, cancel = 2131165222;
        public static int empty_file_list = 2131165239, scanning_folder = 2131165322, empty_bookmark_list = 2131165238;
        public static int upd_progress = 2131165382, upd_progress_unknown = 2131165383, upd_preparing = 2131165381;
        public static int upd_source = 2131165385, upd_skip = 2131165384, upd_download_install = 2131165356;
        public static int upd_later = 2131165373, upd_go_settings = 2131165371, upd_need_perm_title = 2131165376, upd_need_perm_msg = 2131165375;
        public static int lyrics_src_embedded = 2131165274, lyrics_src_bilingual = 2131165273, lyrics_src_lines = 2131165275;
        public static int lyrics_src_unsynced = 2131165277, lyrics_src_lrc = 2131165276;
        public static int lyrics_bilingual_suffix = 2131165268, has_lyrics_suffix = 2131165260;
        public static int lyrics_info = 2131165269, version_current = 2131165386;
        public static int queue_files_pos = 2131165308, toast_files_added = 2131165342, queue_bookmarks_pos = 2131165307;
        public static int nav_play = 2131165283, nav_bookmarks = 2131165281, nav_lists = 2131165282;
        public static int toast_list_finished = 2131165343, toast_relink_fixed = 2131165348;
        public static int bookmarks_title = 2131165203, bookmark_empty = 2131165200, no_bookmarks_yet = 2131165285;
        public static int btn_save_bookmark = 2131165221, btn_add_bookmark = 2131165204;
        public static int combo_unsaved = 2131165233, combo_modified = 2131165231, combo_none = 2131165232, combo_bookmark = 2131165230, single_combo = 2131165328;
        public static int slot_off = 2131165329, slot_on = 2131165330;
        public static int bm_slot_a = 2131165197, bm_slot_b = 2131165198, bm_slot_off = 2131165199;
        public static int bookmark_name_hint = 2131165201, hint_file_list = 2131165262, hint_bookmark_list = 2131165261, toast_choose_first = 2131165341;
        public static int bm_empty = 2131165196, toast_bookmark_overwritten = 2131165338, confirm_overwrite = 2131165237;
        public static int save_bookmark_title = 2131165321, bookmark_page_hint = 2131165202;
        public static int confirm_delete_bm = 2131165236, btn_exit_queue = 2131165213, btn_play_list = 2131165216;
        public static int btn_add_files = 2131165206, btn_add_folder = 2131165207, out_idle = 2131165294, out_running = 2131165298;
        public static int out_detail = 2131165293, out_line = 2131165295, out_warn_48k = 2131165299, out_mode_power = 2131165296, out_mode_standard = 2131165297;
        public static int btn_output_standard = 2131165215, btn_output_power = 2131165214, relink_title = 2131165311, relink_message = 2131165309;
        public static int relink_pick = 2131165310, choose_audio_for = 2131165226, btn_relink = 2131165217, btn_remove = 2131165218, btn_clear = 2131165211, btn_edit = 2131165212;
        public static int name_hint = 2131165280, ok = 2131165292;
        public static int close = 2131165229, toast_merged = 2131165345, upd_open_page = 2131165380, restore_message = 2131165317, restore_replace = 2131165319, restore_title = 2131165320, restore_merge = 2131165316;
        public static int scanning_relink = 2131165323, toast_missing_files = 2131165346, upd_open_mirror = 2131165379;
        public static int gain_mute = 2131165259;
        public static int lyric_mode_both = 2131165265, lyric_mode_cjk = 2131165266, lyric_mode_latin = 2131165267, toast_lyric_mode = 2131165344;
        public static int gain_db = 2131165258;
        public static int folder_no_audio = 2131165257;
        public static int lyrics_none_long = 2131165272;
        public static int auto_update_off = 2131165187, auto_update_on = 2131165188, check_update = 2131165223;
        public static int backup_done = 2131165189, backup_failed = 2131165190, backup_file_prefix = 2131165191;
        public static int btn_backup = 2131165208, btn_restore = 2131165219, restore_read_failed = 2131165318;
        public static int toast_bad_backup = 2131165337, toast_restored = 2131165351;
        public static int bm_deleted = 2131165195, btn_add_bookmark_q = 2131165205, toast_bookmark_saved = 2131165339;
        public static int btn_choose_audio = 2131165209, btn_choose_lyrics = 2131165210, btn_save = 2131165220;
        public static int choose_from_device = 2131165227, choose_from_list = 2131165228, pick_bookmarks_title = 2131165305, picker_failed = 2131165306;
        public static int confirm_clear_bookmark_list = 2131165234, confirm_clear_file_list = 2131165235;
        public static int loop_off = 2131165263, loop_on = 2131165264;
        public static int repeat_all = 2131165313, repeat_off = 2131165314, repeat_one = 2131165315;
        public static int need_audio_first = 2131165284, rename_title = 2131165312, settings_title = 2131165327;
        public static int notif_channel = 2131165287, notif_next = 2131165288, notif_pause = 2131165289, notif_play = 2131165290, notif_prev = 2131165291;
        public static int path_direct = 2131165301, path_direct_gain = 2131165302;
        public static int segment_bookmarks = 2131165324, segment_files = 2131165325;
        public static int toast_both_off = 2131165340, toast_not_in_list = 2131165347, toast_relink_left = 2131165349, toast_relink_ok_all = 2131165350;
        public static int upd_current = 2131165355, upd_downloading = 2131165357, upd_installer_failed = 2131165372;
        public static int upd_err_damaged = 2131165358, upd_err_download = 2131165359, upd_err_http = 2131165360, upd_err_not_newer = 2131165361;
        public static int upd_err_rate_limited = 2131165362, upd_err_redirect = 2131165363, upd_err_redirects = 2131165364, upd_err_save = 2131165365;
        public static int upd_err_sha = 2131165366, upd_err_signature = 2131165367, upd_err_wrong_pkg = 2131165368;
        public static int upd_no_browser = 2131165377, upd_none_published = 2131165378;

        private string() {}
    }

    public static final class drawable {
        private drawable() {}
        public static int card_bg = 2130903042, tab_bg = 2130903050, chip_bg = 2130903043, play_bg = 2130903049, btn_bg = 2130903041, ic_stat = 2130903047;
        public static int ic_launcher_bg = 2130903044, ic_launcher_fg = 2130903045;
        public static int ic_launcher_mono = 2130903046, lyric_bg = 2130903048;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131099648;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131230720;
        public static int DeckButton = 2131230721;
        public static int NavButton = 2131230723, Label = 2131230722, SmallButton = 2131230724;
    }
}
