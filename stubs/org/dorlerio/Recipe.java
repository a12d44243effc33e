// Stand-in for the core library's Recipe, which no registry serves: the recipes loaded into the server extend it.
package org.dorlerio;

public abstract class Recipe {
}
