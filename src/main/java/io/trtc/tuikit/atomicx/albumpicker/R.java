package io.trtc.tuikit.atomicx.albumpicker;

public final class R {
  private R() {
  }

  public static final class dimen {
    private dimen() {
    }

    public static int spacing_10 = 0x7F070321;

    public static int spacing_12 = 0x7F070322;

    public static int spacing_16 = 0x7F070323;

    public static int spacing_2 = 0x7F070324;

    public static int spacing_24 = 0x7F070326;

    public static int spacing_4 = 0x7F070328;

    public static int spacing_6 = 0x7F07032B;

    public static int spacing_8 = 0x7F07032D;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int album_picker_bg_rounded_pill = 0x7F08007C;

    public static int album_picker_ic_add_media = 0x7F08007D;

    public static int album_picker_ic_back = 0x7F08007F;

    public static int album_picker_ic_camera = 0x7F080080;

    public static int album_picker_ic_close = 0x7F080082;

    public static int album_picker_ic_done = 0x7F080083;

    public static int album_picker_ic_folder = 0x7F080090;

    public static int album_picker_ic_send = 0x7F080094;

    public static int album_picker_ic_settings = 0x7F080095;

    public static int album_picker_ic_warning = 0x7F080097;
  }

  public static final class string {
    private string() {
    }

    public static int album_picker_add_caption = 0x7F11015D;

    public static int album_picker_all_media = 0x7F11015E;

    public static int album_picker_all_photos = 0x7F11015F;

    public static int album_picker_all_videos = 0x7F110160;

    public static int album_picker_edit = 0x7F110163;

    public static int album_picker_file_size_exceeded = 0x7F110164;

    public static int album_picker_go_to_settings = 0x7F110165;

    public static int album_picker_i_know = 0x7F110166;

    public static int album_picker_max_selection_exceeded = 0x7F110167;

    public static int album_picker_original = 0x7F110168;

    public static int album_picker_original_oversized_blocked = 0x7F110169;

    public static int album_picker_permission_camera_description = 0x7F11016A;

    public static int album_picker_permission_camera_title = 0x7F11016B;

    public static int album_picker_permission_media_description = 0x7F11016C;

    public static int album_picker_permission_media_title = 0x7F11016D;

    public static int album_picker_permission_storage_description = 0x7F11016E;

    public static int album_picker_permission_storage_title = 0x7F11016F;

    public static int album_picker_preview = 0x7F110170;

    public static int album_picker_record_video = 0x7F110171;

    public static int album_picker_select = 0x7F110173;

    public static int album_picker_select_more_photos = 0x7F110174;

    public static int album_picker_send = 0x7F110175;

    public static int album_picker_take_photo = 0x7F110176;

    public static int album_picker_total_size = 0x7F110178;

    public static int album_picker_video_duration_exceeded = 0x7F110179;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_AlbumPicker = 0x7F120219;

    public static int Theme_AlbumPicker_Transparent = 0x7F12021A;
  }

  public static final class xml {
    private xml() {
    }

    public static int albumpicker_file_paths = 0x7F140000;
  }
}
