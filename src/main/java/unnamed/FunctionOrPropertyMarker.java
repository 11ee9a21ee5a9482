/*
 * Method annotation stored in class files but not visible at runtime; its Kotlin metadata allows
 * functions and properties, with binary retention.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@KotlinRetention(KotlinRetentionLevel.BINARY)
@Target({ElementType.METHOD})
@KotlinTarget(allowedTargets = {KotlinTargetKind.FUNCTION, KotlinTargetKind.PROPERTY})
@Retention(RetentionPolicy.CLASS)
public @interface FunctionOrPropertyMarker {
}
