/*
 * Declares an empty final class with no fields or methods.
 */
package com.eldelin.fuugo.core.utils;

public final class NullObjects
{
}
