package ai.ralvolia.database;

public final class R {
  private R() {}
}
