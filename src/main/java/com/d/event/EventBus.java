/*
 * Exposes one shared instance through INSTANCE, with a post method that accepts any object and has
 * an empty body.
 */
package com.d.event;

public final class EventBus {
  public static final EventBus INSTANCE = new EventBus();
  
  private EventBus() {}
  
  public void post(Object event) {}
}
