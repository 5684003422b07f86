/*
 * Declares CreativeInfo as a public subclass of im with no members.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.i.im;

public class CreativeInfo extends im {
}
