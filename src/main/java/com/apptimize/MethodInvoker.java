/*
 * Contract for calling a reflected Method on an instance with a single argument and returning its
 * result.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface MethodInvoker
{
    Object invoke( Method method, Object instance, Object argument );
}
