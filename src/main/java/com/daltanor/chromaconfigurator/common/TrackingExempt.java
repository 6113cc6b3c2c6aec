package com.daltanor.chromaconfigurator.common;

/**
 * An Activity or Fragment which should not be tracked for automatic analytics
 */
public interface TrackingExempt {
}
