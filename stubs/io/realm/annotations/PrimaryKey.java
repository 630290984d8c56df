/* Stand-in for io.realm.annotations.PrimaryKey (Realm Java not served by the registry here):
 * marks the field copyToRealmOrUpdate matches stored objects by. */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
