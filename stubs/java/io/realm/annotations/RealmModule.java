// Stand-in for Realm Java's @RealmModule (the real library needs its annotation processor, bytecode
// transformer and native library). The stand-in store takes every RealmObject class, so it is only read by javac.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;
    boolean allClasses() default false;
    Class<?>[] classes() default {};
}
