// Stand-in for WorldGuard/WorldEdit (host mod, not available here).
package com.sk89q.worldguard.protection.managers.storage;

public class StorageException extends Exception {
    public StorageException(String message) { super(message); }
    public StorageException(String message, Throwable cause) { super(message, cause); }
}
