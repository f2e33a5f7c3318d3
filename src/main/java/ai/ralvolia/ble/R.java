package ai.ralvolia.ble;

public final class R {
  private R() {}
}
