package com.seltezo.manapack.scenes;

import unnamed.FoxGameScene;
import unnamed.GameLoop;
import unnamed.GameScreen;
import unnamed.PaddleGameScene;
import unnamed.PlayerProgress;
import unnamed.WordGameScene;

public class SceneFactory extends GameScreen {

    /**
     * Digit codes typed in the menu: a code typed in full sets its unlocked flag, which raises the
     * points each game starts with.
     */
    public static final String[] codes = {"841555", "722646", "613737", "185443"};

    public SceneFactory() {
        super(16);
    }

    public final String[] getCodes() {
        return codes;
    }

    /**
     * Returns null for an unmatched index or when a constructor throws; the exception is printed,
     * not rethrown.
     */
    public final GameLoop createLoop(PlayerProgress progress) {
        try {
            switch (progress.getCurrentIndex()) {
                case 0:
                    return new WordGameScene(progress);
                case 1:
                    return new FoxGameScene(progress);
                case 2:
                    return new PaddleGameScene(progress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
