package com.velvitra.utils;

/**
 * Marker for classes whose fields are read by name (JSON entities), so a shrinker must keep them.
 */
public interface INoProGuard {
}
