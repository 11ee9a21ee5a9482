/*
 * Method-only annotation kept in class files but not at runtime, with Kotlin metadata limiting it
 * to functions.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@KotlinRetention(KotlinRetentionLevel.BINARY)
@Target({ElementType.METHOD})
@KotlinTarget(allowedTargets = {KotlinTargetKind.FUNCTION})
@Retention(RetentionPolicy.CLASS)
public @interface FunctionMarker {
}
