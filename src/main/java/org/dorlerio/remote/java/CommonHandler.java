package org.dorlerio.remote.java;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.dorlerio.Recipe;
import org.dorlerio.remote.RemotingContext;
import org.dorlerio.remote.RemotingMessenger;

/**
 * The commands the server answers.
 */
final class CommonHandler {
    private CommonHandler() {
    }

    /**
     * @param recipes the server's loaded recipes, which last across connections; a recipe's index
     *                in it is what the client names it by
     */
    static Map<String, Supplier<RemotingMessenger.RequestHandler<?>>> createHandlersMapping(RemotingContext context, List<Recipe> recipes) {
        return Map.of("load-recipe", () -> (argument, ctx) -> {
            Recipe recipe = Class.forName(argument.asText(), true, context.getClassLoader())
                    .asSubclass(Recipe.class)
                    .getDeclaredConstructor()
                    .newInstance();
            recipes.add(recipe);
            return recipes.size() - 1;
        });
    }
}
