package ru.renlanor.app;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class style {
    private style() {}

    public static int Theme_RenlaNor = 0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;
  }
}
