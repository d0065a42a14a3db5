/*
 * Adds one empty HeartBeatSubscriber to the component set, so the controller's subscriber set is
 * not empty.
 */
package heartbeat;

import components.Component;

public abstract class HeartBeatRegistrar {
   public static Component getComponent() {
      return Component.intoSet(new HeartBeatSubscriber() {}, new Class[]{HeartBeatSubscriber.class});
   }
}
