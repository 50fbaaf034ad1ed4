/*
 * Lifecycle the game loop drives: sized on entry, updated and painted per frame, released before
 * switching.
 */
package unnamed;

public interface Scene {
    void setSize(int width, int height);

    void release();

    Scene nextScene();

    void setPaused(boolean paused);

    boolean update();

    void paint(GraphicsContext g);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);
}
