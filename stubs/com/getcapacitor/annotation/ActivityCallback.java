// Stand-in for the Capacitor runtime: marks a method that receives an activity's result.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityCallback {}
