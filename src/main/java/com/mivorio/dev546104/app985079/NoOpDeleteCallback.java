/*
 * Receives the result of deleting a cache file whose map was merged into the current cache, and
 * ignores it, so neither success nor failure triggers a broadcast or state change.
 */
package com.mivorio.dev546104.app985079;

/**
 * Delete callback that does nothing when the deletion completes.
 */
final class NoOpDeleteCallback
        implements FileDeleteTask.FileDeleteCallback {

    final AudioCacheService service;
    final String path;

    NoOpDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDeleteResult(boolean success) {
    }
}
