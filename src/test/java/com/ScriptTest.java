package com;

import org.junit.Test;

import script.ScriptRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ScriptTest extends GameTest {

    @Test
    public void aLevelStartShowsItsTaskAndSwitchesItsSpawnersOn() throws Exception {
        play(1);
        assertFalse(GameScene.spawnerActive[1][0]);
        until(() -> GameScene.bannerType == 21 && GameScene.bannerHeight > 0, 100);
        until(() -> GameScene.spawnerActive[1][3], 200);
        assertNotNull("the level's boss is out", GameScene.findSprite(40));
    }

    @Test
    public void killingTheLevelsBossWinsIt() throws Exception {
        play(1);
        until(() -> GameScene.findSprite(40) != null, 300);
        SpriteScreen boss = GameScene.findSprite(40);
        GameScene.damage(boss.index, -boss.hp, boss.x, boss.y, true, false, true);
        until(() -> GameScene.bannerType == 12, 20);
        until(() -> GameCanvas.state == 3, 100);
        assertEquals(19, page());
        assertEquals(2, GameCanvas.currentLevel);
    }

    @Test
    public void destroyingTheEnemyBaseWinsTheTutorial() throws Exception {
        quietPlay(0);
        SpriteScreen base = GameScene.findSprite(25);
        GameScene.damage(base.index, -base.hp, base.x, base.y, true, false, true);
        until(() -> GameScene.bannerType == 12, 20);
        until(() -> GameCanvas.state == 3, 100);
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void theTutorialWaitsForTheKeyItNames() throws Exception {
        play(0);
        until(() -> GameScene.keyHint == 7, 300);
        press('6');
        assertEquals(7, GameScene.keyHint);
        press('2');
        assertEquals(0, GameScene.keyHint);
    }

    @Test
    public void losingTheAllyLosesTheLevel() throws Exception {
        play(2);
        SpriteScreen ally = GameScene.findSprite(23);
        assertFalse(GameScene.damageAlly(ally, 1));
        until(() -> GameScene.bannerType == 7, 300);
        until(() -> ScriptRunner.isFinished() && GameScene.bannerHeight == 0, 300);
        assertTrue(GameScene.damageAlly(ally, ally.hp));
        assertEquals(11, GameScene.bannerType);
        until(() -> GameCanvas.state == 3, 100);
        assertEquals(0, page());
        assertFalse(GameCanvas.hasSave);
    }
}
