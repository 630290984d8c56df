/* Stand-in for Square's Otto event bus (not served by the registry here): marks a one-parameter
 * method as a subscriber for events of its parameter type. */
package com.squareup.otto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
