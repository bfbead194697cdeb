/*
 * Holds a library path and a native handle as shared static fields.
 */
package de.rennotro.dsj;

final class CallbackResult
{
	static String libraryPath;
	static long nativeHandle;
}
