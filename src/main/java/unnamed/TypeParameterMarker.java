/*
 * Its empty Java target list means Java code cannot apply it; Kotlin metadata limits it to type
 * parameters.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@KotlinRetention(KotlinRetentionLevel.BINARY)
@Target({})
@KotlinTarget(allowedTargets = {KotlinTargetKind.TYPE_PARAMETER})
@Retention(RetentionPolicy.CLASS)
public @interface TypeParameterMarker {
}
