/*
 * Lets an event optionally receive the TriggerCause of a trigger.
 */
package dev.cysario.notanemptyworld.uef.trigger;

/**
 * 事件可选实现此接口以接收触发事实。
 */
public interface TriggerAware {
    void acceptTrigger(TriggerCause cause);
}
