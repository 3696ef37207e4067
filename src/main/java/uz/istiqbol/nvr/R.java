package uz.istiqbol.nvr;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f050021;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0005;
  }
}
