package cn.zenrerel.quickcam.legacy;

/** Application-specific resources classes. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int accent = 0x7f010000;
    public static final int accentDim = 0x7f010001;
    public static final int bg = 0x7f010002;
    public static final int blue = 0x7f010003;
    public static final int card = 0x7f010004;
    public static final int danger = 0x7f010005;
    public static final int inputBg = 0x7f010006;
    public static final int stroke = 0x7f010007;
    public static final int sub = 0x7f010008;
    public static final int text = 0x7f010009;
  }

  public static final class drawable {
    private drawable() {}

    public static final int bg_btn = 0x7f020000;
    public static final int bg_btn_active = 0x7f020001;
    public static final int bg_btn_primary = 0x7f020002;
    public static final int bg_card = 0x7f020003;
    public static final int bg_input = 0x7f020004;
    public static final int ic_launcher_foreground = 0x7f020005;
  }

  public static final class id {
    private id() {}

    public static final int btnApConnect = 0x7f030000;
    public static final int btnApManual = 0x7f030001;
    public static final int btnCtrlBack = 0x7f030002;
    public static final int btnDiag = 0x7f030003;
    public static final int btnDiagBack = 0x7f030004;
    public static final int btnLed = 0x7f030005;
    public static final int btnModeCtrl = 0x7f030006;
    public static final int btnModeFull = 0x7f030007;
    public static final int btnReconnect = 0x7f030008;
    public static final int btnSnap = 0x7f030009;
    public static final int btnStop = 0x7f03000a;
    public static final int btnVideo = 0x7f03000b;
    public static final int flipper = 0x7f03000c;
    public static final int joystick = 0x7f03000d;
    public static final int sbLed = 0x7f03000e;
    public static final int tvConn = 0x7f03000f;
    public static final int tvDiag = 0x7f030010;
    public static final int tvHomeMsg = 0x7f030011;
    public static final int tvLedVal = 0x7f030012;
    public static final int tvStatus = 0x7f030013;
    public static final int tvVideoHint = 0x7f030014;
    public static final int video = 0x7f030015;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f040000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f050000;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f060000;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f070000;
  }
}
