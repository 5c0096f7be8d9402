// Small working replacement for Mojang Brigadier (outside library, not served here).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
