package it.mirolin.buttea;

public final class R {
  public static final class drawable {
    public static final int logo = 0x7f010000;
  }
  public static final class mipmap {
    public static final int ic_launcher = 0x7f020000;
  }
}
