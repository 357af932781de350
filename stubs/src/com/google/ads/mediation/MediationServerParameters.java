// Stand-in for the legacy AdMob mediation API, which no registry serves here: only the members
// the AlviRo adapter and its host call.
package com.google.ads.mediation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base of an adapter's server parameters; its fields name their server parameter with
 * {@link Parameter}. The host fills the fields.
 */
public abstract class MediationServerParameters {

    /**
     * Names the server parameter a field takes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Parameter {
        String name();
    }
}
