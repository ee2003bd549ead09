/*
 * Runs levels with their scripts live and checks what the scripts drive: task banners and notices,
 * which spawners switch on, bosses appearing, and the win or loss that returns to the menu. Win
 * and loss are forced directly with damage or damageAlly, and each test then waits for the banner
 * and for state 3. Most tests use play so the scripts keep running, and quietPlay is used where
 * only the outcome of a kill matters.
 */
package com;

import org.junit.Test;

import script.ScriptRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ScriptTest extends GameTest {

    @Test
    public void aLevelStartShowsItsTaskAndSwitchesOneSpawnerOn() throws Exception {
        play(1);
        // Level 1's spawner 2 is off right after loading and is switched on only by the script
        // after banner type 21.
        assertFalse(GameScene.spawnerActive[1][2]);
        until(() -> GameScene.bannerType == 21 && GameScene.bannerHeight > 0, 100);
        until(() -> GameScene.spawnerActive[1][2], 200);
        assertFalse(GameScene.spawnerActive[1][0] || GameScene.spawnerActive[1][1] || GameScene.spawnerActive[1][3]);
        assertNotNull("the level's boss is out", GameScene.findSprite(40));
    }

    @Test
    public void killingTheLevelsBossWinsIt() throws Exception {
        play(1);
        until(() -> GameScene.findSprite(40) != null, 300);
        SpriteScreen boss = GameScene.findSprite(40);
        GameScene.damage(boss.index, -boss.hp, boss.x, boss.y, true, false, true);
        // Banner 12 follows a win. The menu then opens page 19, and currentLevel has already
        // advanced to the next level.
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
    public void destroyingAWormholeClearsTheEnemiesNearItAndStartsTheNext() throws Exception {
        quietPlay(1);
        // Wormholes are looked up by the pixel centre of their tile cell. For example, (56, 6)
        // gives (904, 104).
        SpriteScreen wormhole = GameScene.findSpriteNear(26, 56 * 16 + 8, 6 * 16 + 8, 0, 0);
        SpriteScreen other = GameScene.findSpriteNear(26, 87 * 16 + 8, 9 * 16 + 8, 0, 0);
        int otherMaxHp = other.maxHp;
        // One enemy 48 by 32 pixels from the wormhole and one 400 pixels away. Only the near one
        // must be cleared.
        GameScene.spawnEnemy(36, false, 0, -1, wormhole.x + 48, wormhole.y + 32, 0, false);
        GameScene.spawnEnemy(36, false, 0, -1, wormhole.x + 400, wormhole.y, 0, false);
        SpriteScreen far = GameScene.getSprite(GameScene.boxCount - 1);
        GameScene.damage(wormhole.index, -wormhole.hp, wormhole.x, wormhole.y, true, false, true);
        step();
        assertEquals("only the far enemy is left", 1, GameScene.enemyCount);
        assertEquals(far, GameScene.findSprite(36));
        // The remaining wormhole's maxHp grows by 1500 when the first is destroyed.
        assertEquals(otherMaxHp + 1500, other.maxHp);
        // The banner text is compared exactly, then spawner 3 of level 1 must switch on.
        until(() -> "虫洞被摧毁了！".equals(GameScene.bannerText) && GameScene.bannerHeight > 0, 20);
        until(() -> GameScene.spawnerActive[1][3], 100);
    }

    @Test
    public void levelFourPointsAtTheRightWormholeThenTheLeft() throws Exception {
        play(4);
        until(() -> "摧毁右侧虫洞".equals(GameScene.noticeText), 300);
        // Waits for the script to finish and the banner to close before destroying the right
        // wormhole, so the next notice comes from that kill.
        until(() -> ScriptRunner.isFinished() && GameScene.bannerHeight == 0, 300);
        SpriteScreen right = GameScene.findSpriteNear(26, 62 * 16 + 8, 62 * 16 + 8, 0, 0);
        GameScene.damage(right.index, -right.hp, right.x, right.y, true, false, true);
        until(() -> "摧毁左侧虫洞".equals(GameScene.noticeText), 300);
        assertTrue(GameScene.spawnerActive[4][0]);
    }

    @Test
    public void theTutorialWaitsForTheKeyItNames() throws Exception {
        play(0);
        // Hint 7 stays through an unrelated '6' and clears only on '2'.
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
        // damageAlly returns false while the ally survives and true when the damage takes its
        // remaining hp.
        assertFalse(GameScene.damageAlly(ally, 1));
        until(() -> GameScene.bannerType == 7, 300);
        until(() -> ScriptRunner.isFinished() && GameScene.bannerHeight == 0, 300);
        assertTrue(GameScene.damageAlly(ally, ally.hp));
        assertEquals(11, GameScene.bannerType);
        until(() -> GameCanvas.state == 3, 100);
        // A loss returns to menu page 0 with no continue offered.
        assertEquals(0, page());
        assertFalse(GameCanvas.canContinue);
    }
}
