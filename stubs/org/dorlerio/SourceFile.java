// Stand-in for the core library's SourceFile, which no registry serves.
package org.dorlerio;

public interface SourceFile {
}
