// Stand-in for Minecraft 1.20.1's BlockEntityRendererFactory (intermediary class_5614) and its Context.
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> method_32142(class_5615 context);

    class class_5615 {
        private final class_918 itemRenderer;
        /**
         * Made fresh for each context here; the game's Context receives the client's shared render
         * manager through its constructor.
         */
        private final class_776 renderManager = new class_776();

        public class_5615(class_918 itemRenderer) {
            this.itemRenderer = itemRenderer;
        }

        public class_918 method_43335() {
            return itemRenderer;
        }

        // getRenderManager
        public class_776 method_32141() {
            return renderManager;
        }
    }
}
