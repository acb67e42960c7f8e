/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.pelrara.sametime.appshare.host;

public class STFlowControlParametersPanel {}
