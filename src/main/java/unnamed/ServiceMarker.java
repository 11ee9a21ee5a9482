/*
 * Documented annotation for classes, kept at runtime so reflection can read it, with matching
 * Kotlin metadata for class targets and runtime retention.
 */
package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@KotlinRetention(KotlinRetentionLevel.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@SinceVersion(version = "1.5")
@KotlinTarget(allowedTargets = {KotlinTargetKind.CLASS})
@Retention(RetentionPolicy.RUNTIME)
@AnnotationMarker
public @interface ServiceMarker {
}
