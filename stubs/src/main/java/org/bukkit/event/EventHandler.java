// Stand-in for the Bukkit API (org.bukkit.event.EventHandler).
package org.bukkit.event;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;
    /** Skip this handler when the event is already cancelled. */
    boolean ignoreCancelled() default false;
}
