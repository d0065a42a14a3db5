/*
 * Declares a per-source check whose answer is one of four heartbeat kinds, each carrying an
 * integer code.
 */
package heartbeat;

public interface HeartBeatChecker {
   HeartBeatChecker.HeartBeatResult checkHeartBeat(String source);

   public static enum HeartBeatResult {
      NONE(0),
      SDK(1),
      GLOBAL(2),
      COMBINED(3);

      private final int code;

      private HeartBeatResult(int code) {
         this.code = code;
      }

      public int getCode() {
         return this.code;
      }
   }
}
