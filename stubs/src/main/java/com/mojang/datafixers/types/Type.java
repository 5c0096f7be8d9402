// Small working replacement for DataFixerUpper codecs (outside library, not served here).
package com.mojang.datafixers.types;

/** A data-fixer type; only passed around (block entity types are built with null). */
public abstract class Type<A> {
}
