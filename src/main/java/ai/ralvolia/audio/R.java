package ai.ralvolia.audio;

public final class R {
  private R() {}
}
