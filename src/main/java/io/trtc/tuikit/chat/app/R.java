package io.trtc.tuikit.chat.app;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int xltx_packet_orange = 0x7F060461;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int xltx_broadcast = 0x7F0801EF;

    public static int xltx_chat_more = 0x7F0801F1;

    public static int xltx_icon = 0x7F0801F2;

    public static int xltx_moments_add = 0x7F0801F3;

    public static int xltx_moments_back = 0x7F0801F4;

    public static int xltx_moments_camera = 0x7F0801F5;

    public static int xltx_moments_heart = 0x7F0801F6;

    public static int xltx_moments_more = 0x7F0801F7;

    public static int xltx_moments_remove = 0x7F0801F8;

    public static int xltx_packet = 0x7F0801F9;

    public static int xltx_packet_card_envelope = 0x7F0801FA;

    public static int xltx_packet_card_outline = 0x7F0801FB;

    public static int xltx_profile_chevron = 0x7F0801FC;

    public static int xltx_profile_copy = 0x7F0801FD;
  }

  public static final class font {
    private font() {
    }

    public static int xltx_material_rounded = 0x7F090000;
  }

  public static final class id {
    private id() {
    }

    public static int packet_card_body = 0x7F0A01C3;

    public static int packet_card_greeting = 0x7F0A01C4;

    public static int packet_card_tail = 0x7F0A01C5;

    public static int xltx_auth_invite = 0x7F0A02D3;

    public static int xltx_auth_nickname = 0x7F0A02D4;

    public static int xltx_auth_phone = 0x7F0A02D5;

    public static int xltx_auth_sms = 0x7F0A02D6;
  }

  public static final class layout {
    private layout() {
    }

    public static int xltx_red_packet_card = 0x7F0D009B;
  }

  public static final class string {
    private string() {
    }

    public static int xltx_packet_greeting_default = 0x7F1104DE;

    public static int xltx_packet_label = 0x7F1104DF;

    public static int xltx_packet_open = 0x7F1104E0;

    public static int xltx_packet_open_description = 0x7F1104E1;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_XinLianTianXia = 0x7F120284;
  }
}
