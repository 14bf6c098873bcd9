import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Plays the first map from the briefing to the exit, one job a step, in the map's order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class Level1Test {

    @BeforeAll
    static void startPhone() {
        Phone.start();
    }

    @Test
    @Order(1)
    void newGameTypesTheBriefingPagesOnAndStartsLevelOne() {
        Phone.choose(0);
        Phone.waitFor("briefing", () -> GameCanvas.storyPhase == 1 && GameCanvas.transitionProgress == 0);
        Phone.waitFor("typing", () -> GameCanvas.typeIndex >= 4);
        assertEquals(0, GameCanvas.subState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameCanvas.subState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPlay();
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(400, GameCanvas.health);
        assertEquals(5, GameCanvas.lives);
        assertEquals(2, GameCanvas.slotsA);
        assertEquals(80, Phone.x());
    }

    @Test
    @Order(2)
    void walkingStopsAtWallsAndFallsLandOnGround() {
        Phone.hold(Phone.LEFT, 600);
        // The wall in column 6 stops the player 16 px before it.
        assertEquals(68, Phone.x());
        int camera = GameCanvas.cameraX;
        Phone.walkTo(112);
        assertEquals(0, Phone.x() % 4);
        assertTrue(GameCanvas.cameraX > camera);
        // Off the platform: 48 px down to floor A, which costs 20.
        Phone.waitFor("landing", () -> GameCanvas.playerY == 160000 && GameCanvas.climbing == 0);
        assertEquals(380, GameCanvas.health);
        Phone.hold(Phone.DOWN, 200);
        assertEquals(1, GameCanvas.aimLevel);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.aimLevel);
    }

    /** The player's shots in flight. */
    static int shots() {
        int n = 0;
        for (int i = 0; i < 10; i++) {
            if (GameCanvas.particles[i][0] != 0 && GameCanvas.particles[i][3] == 0xff) {
                n++;
            }
        }
        return n;
    }

    @Test
    @Order(3)
    void selectFiresOneShotThatEndsAtTheWall() {
        Phone.hold(Phone.LEFT, 60);
        assertEquals(1, GameCanvas.facing);
        Phone.canvas.keyPressed(Phone.SELECT);
        Phone.waitFor("shot", () -> shots() == 1);
        int[] last = new int[1];
        Phone.waitFor("shot ends", () -> {
            for (int i = 0; i < 10; i++) {
                if (GameCanvas.particles[i][0] == 2) {
                    last[0] = GameCanvas.particles[i][1];
                }
            }
            return shots() == 0;
        });
        // Held fire gives no second shot.
        Phone.sleep(200);
        assertEquals(0, shots());
        Phone.canvas.keyReleased(Phone.SELECT);
        // The last position seen is within a step of the wall in columns 5 and 6.
        assertTrue(last[0] < 80 && last[0] >= 50, "ended at " + last[0]);
        // Fire as fast as a thumb can while earlier shots end in flashes at the wall; the game
        // keeps ticking, and a new shot still flies and ends there.
        for (int shot = 0; shot < 20; shot++) {
            Phone.canvas.keyPressed(Phone.SELECT);
            Phone.sleep(45);
            Phone.canvas.keyReleased(Phone.SELECT);
            Phone.sleep(45);
        }
        Phone.waitFor("shots end", () -> shots() == 0);
        Phone.canvas.keyPressed(Phone.SELECT);
        Phone.waitFor("shot", () -> shots() == 1);
        Phone.canvas.keyReleased(Phone.SELECT);
        Phone.waitFor("shot ends", () -> shots() == 0);
        assertEquals(20, GameCanvas.state);
    }

    @Test
    @Order(4)
    void threeShotsBreakAContainerAndItsPickupCounts() {
        Phone.walkTo(100);
        Phone.walkTo(104);
        int container = 0;
        while (GameCanvas.objects[container][7] != 200) {
            container++;
        }
        for (int shot = 0; shot < 3; shot++) {
            Phone.press(Phone.SELECT);
            Phone.waitFor("shot gone", () -> shots() == 0);
        }
        assertEquals(310, GameCanvas.objects[container][7]);
        Phone.walkTo(144);
        assertEquals(1, GameCanvas.ammoCount);
        assertEquals(52, GameCanvas.messageId);
        // The second container holds a key.
        for (int shot = 0; shot < 3; shot++) {
            Phone.press(Phone.SELECT);
            Phone.waitFor("shot gone", () -> shots() == 0);
        }
        Phone.walkTo(192);
        assertEquals(1, GameCanvas.keyCount);
        assertEquals(51, GameCanvas.messageId);
    }

    @Test
    @Order(5)
    void poundSpendsAKeyToRefillHealth() {
        assertTrue(GameCanvas.health < 400);
        Phone.press(Phone.POUND);
        assertEquals(400, GameCanvas.health);
        assertEquals(0, GameCanvas.keyCount);
        assertEquals(98, GameCanvas.messageId);
    }

    /** The first object slot with the type code; the units digit of a moving enemy's varies. */
    static int slotOf(int type) {
        int slot = 0;
        while (GameCanvas.objects[slot][7] / 10 != type / 10) {
            slot++;
        }
        return slot;
    }

    /** Turns the player toward x without walking further than a step. */
    static void face(int x) {
        int key = x > Phone.x() ? Phone.RIGHT : Phone.LEFT;
        int facing = key == Phone.RIGHT ? 0 : 1;
        Phone.canvas.keyPressed(key);
        Phone.waitFor("facing", () -> GameCanvas.facing == facing);
        Phone.canvas.keyReleased(key);
        Phone.sleep(60);
    }

    /** Fires at the enemy in the slot until it is no longer an enemy. */
    static void shootDown(int slot) {
        for (int tries = 0; tries < 30 && GameCanvas.objects[slot][7] / 100 >= 6; tries++) {
            face(GameCanvas.objects[slot][2]);
            Phone.press(Phone.SELECT);
            Phone.waitFor("shot gone", () -> shots() == 0);
        }
    }

    /**
     * Walks to x and presses up there until a popup opens: a hit from a robot can push the player
     * out of the zone or block the key, and a player would walk back and press again.
     */
    static void upAt(int x) {
        for (int tries = 0; tries < 10 && GameCanvas.actionState == 0; tries++) {
            Phone.walkTo(x);
            Phone.waitFor("unhurt", () -> GameCanvas.hurtTimer == 0);
            Phone.press(Phone.UP);
        }
        Phone.waitFor("popup", () -> GameCanvas.state == 30 && GameCanvas.actionState == 3);
    }

    /** Moves the popup cursor to the row, one press a row, and confirms it. */
    static void take(int row) {
        while (GameCanvas.menuCursor != row) {
            int step = GameCanvas.menuCursor < row ? 1 : -1;
            int from = GameCanvas.menuCursor;
            Phone.press(step == 1 ? Phone.DOWN : Phone.UP);
            assertEquals(from + step, GameCanvas.menuCursor);
        }
        Phone.press(Phone.SELECT);
    }

    /** Closes a popup that has no entries. */
    static void close() {
        Phone.waitFor("no entries", () -> GameCanvas.menuCursor == -1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("play", () -> GameCanvas.state == 20);
    }

    @Test
    @Order(6)
    void enemiesHurtOnContactAndDropTheirGemWhenDestroyed() {
        int enemy = slotOf(723);
        Phone.walkTo(250);
        Phone.waitFor("contact", () -> GameCanvas.health < 400);
        int x = Phone.x();
        assertEquals(350, GameCanvas.health);
        Phone.waitFor("knockback", () -> GameCanvas.hurtTimer == 0);
        assertEquals(12, Math.abs(Phone.x() - x));
        Phone.walkTo(Phone.x() - 30 > 200 ? Phone.x() - 30 : 200);
        shootDown(enemy);
        assertEquals(320, GameCanvas.objects[enemy][7]);
        Phone.walkTo(GameCanvas.objects[enemy][2]);
        assertEquals(1, GameCanvas.gemCount);
        assertEquals(53, GameCanvas.messageId);
        int second = slotOf(733);
        Phone.walkTo(340);
        shootDown(second);
        Phone.walkTo(GameCanvas.objects[second][2]);
        assertEquals(2, GameCanvas.gemCount);
    }

    @Test
    @Order(7)
    void zeroShowsTheMapPopupWithTheCounts() {
        Phone.press('0');
        Phone.waitFor("map", () -> GameCanvas.actionState == 3 && GameCanvas.actionType == 10);
        assertEquals(-1, GameCanvas.menuCursor);
        close();
    }

    @Test
    @Order(8)
    void cratesGiveTheirItemsAndSwitchTheirBeam() {
        // The cycling beam in column 62 goes on and off; the player crosses while it is off.
        int beam = 0;
        while (GameCanvas.objects[beam][7] != 500 || GameCanvas.objects[beam][2] != 496) {
            beam++;
        }
        beam++;
        int bottom = beam;
        Phone.walkTo(470);
        Phone.waitFor("beam on", () -> GameCanvas.objects[bottom][6] == 1);
        Phone.waitFor("beam off", () -> GameCanvas.objects[bottom][6] == 0);
        upAt(556);
        assertEquals(3, GameCanvas.actionType);
        // Rows: beam switch, the tens item, back.
        take(1);
        assertEquals(5, GameCanvas.actionType);
        Phone.waitFor("loading bar", () -> GameCanvas.actionType == 8);
        assertEquals(1, GameCanvas.slotsA);
        close();
        upAt(556);
        take(0);
        int linked = GameCanvas.cargoCrates[GameCanvas.selectedCargo][3];
        assertEquals(1, GameCanvas.objects[linked][10]);
        take(1);
        Phone.waitFor("play", () -> GameCanvas.state == 20);
    }

    @Test
    @Order(9)
    void anActiveBeamHurtsAndStopsShotsAndOffLetsThePlayerPass() {
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("beam hit", () -> GameCanvas.hurtTimer > 0);
        Phone.canvas.keyReleased(Phone.RIGHT);
        int health = GameCanvas.health;
        Phone.waitFor("knockback", () -> GameCanvas.hurtTimer == 0);
        assertTrue(Phone.x() < 580);
        Phone.press(Phone.SELECT);
        Phone.waitFor("shot gone", () -> shots() == 0);
        assertEquals(health, GameCanvas.health);
        upAt(556);
        take(0);
        take(1);
        Phone.waitFor("play", () -> GameCanvas.state == 20);
        Phone.walkTo(640);
        assertEquals(health, GameCanvas.health);
    }

    /** The door whose stand zone starts at x. */
    static int door(int x) {
        int door = 0;
        while (GameCanvas.triggers[door][1] != x) {
            door++;
        }
        return door;
    }

    @Test
    @Order(10)
    void oneAmmoOpensBothEndsOfTheTerminalDoorWhichLeadsOn() {
        int terminal = door(635);
        int partner = door(523);
        assertEquals(10, GameCanvas.triggers[terminal][0]);
        upAt(Phone.x());
        assertEquals(1, GameCanvas.actionType);
        take(0);
        assertEquals(0, GameCanvas.ammoCount);
        assertEquals(1, GameCanvas.triggers[terminal][0]);
        assertEquals(1, GameCanvas.triggers[partner][0]);
        close();
        Phone.press(Phone.UP);
        Phone.waitFor("partner door", () -> Phone.x() == 532);
        Phone.waitFor("landing", () -> GameCanvas.playerY == 80000 && GameCanvas.transitionProgress == 0);
    }

    static void shoot(int y) {
        int free = 9;
        while (GameCanvas.particles[free][0] != 0) {
            free--;
        }
        GameCanvas.particles[free][1] = Phone.x() + 60;
        GameCanvas.particles[free][2] = y;
        GameCanvas.particles[free][3] = 16768512;
        GameCanvas.particles[free][0] = 22;
    }

    @Test
    @Order(11)
    void theShieldStopsEnemyShotsAndUsesEnergy() {
        int enemy = slotOf(611);
        int y = GameCanvas.playerY / 1000 - 16;
        Phone.canvas.keyPressed(Phone.STAR);
        Phone.waitFor("shield open", () -> GameCanvas.shieldAngle <= -100);
        int health = GameCanvas.health;
        // A robot's shot from the right, in its first frame as updateParticles spawns it.
        shoot(y);
        Phone.waitFor("a shot on the shield", () -> GameCanvas.hitFlash > 0);
        assertEquals(health, GameCanvas.health);
        Phone.waitFor("energy used", () -> GameCanvas.energy < 400);
        Phone.canvas.keyReleased(Phone.STAR);
        int energy = GameCanvas.energy;
        Phone.waitFor("energy back", () -> GameCanvas.energy > energy);
        // Without the shield the shot costs 50.
        shoot(y);
        Phone.waitFor("hit", () -> GameCanvas.hurtTimer > 0);
        assertEquals(health - 50, GameCanvas.health);
        Phone.waitFor("knockback", () -> GameCanvas.hurtTimer == 0);
        Phone.walkTo(572);
        shootDown(enemy);
        assertEquals(300, GameCanvas.objects[enemy][7]);
    }

    @Test
    @Order(12)
    void aSwitchCallsTheLiftWhichRidesThePlayerBetweenItsStops() {
        int lift = slotOf(100);
        int liftSwitch = slotOf(400);
        assertEquals(160, GameCanvas.objects[lift][3]);
        // Red while the lift is on the floor below, green once it stands beside the switch.
        assertEquals(0x1a, GameCanvas.objects[liftSwitch][1]);
        Phone.walkTo(756);
        Phone.press(Phone.UP);
        Phone.waitFor("lift up", () -> GameCanvas.objects[lift][3] == 80 && GameCanvas.objects[lift][9] == 0);
        Phone.waitFor("switch green", () -> GameCanvas.objects[liftSwitch][1] == 0x19);
        Phone.walkTo(820);
        assertEquals(lift, GameCanvas.hoverObject);
        Phone.press(Phone.DOWN);
        Phone.waitFor("lift down", () -> GameCanvas.objects[lift][3] == 160 && GameCanvas.objects[lift][9] == 0);
        assertEquals(160000, GameCanvas.playerY);
        // Up on its bottom stop rides it back to the top, and down again.
        Phone.press(Phone.UP);
        Phone.waitFor("lift up", () -> GameCanvas.objects[lift][3] == 80 && GameCanvas.objects[lift][9] == 0);
        assertEquals(80000, GameCanvas.playerY);
        Phone.press(Phone.DOWN);
        Phone.waitFor("lift down", () -> GameCanvas.objects[lift][3] == 160 && GameCanvas.objects[lift][9] == 0);
    }

    @Test
    @Order(13)
    void aTeleporterTakesThePlayerToItsPartner() {
        Phone.walkTo(950);
        Phone.press(Phone.UP);
        Phone.waitFor("partner door", () -> Phone.x() == 324);
        Phone.waitFor("landing", () -> GameCanvas.playerY == 80000 && GameCanvas.transitionProgress == 0);
    }

    @Test
    @Order(14)
    void healthZeroPlaysTheDeathAndCostsALife() {
        // The always-on beam east of the arrival pushes back and hurts until health runs out.
        int lives = GameCanvas.lives;
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("dying", () -> GameCanvas.hurtTimer < 0);
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.waitFor("last frame", () -> GameCanvas.objects[GameCanvas.playerIndex][1] == 0x1f);
        Phone.waitFor("back", () -> GameCanvas.lives == lives - 1 && GameCanvas.hurtTimer == 0 && GameCanvas.transitionProgress == 0);
        assertEquals(400, GameCanvas.health);
        // Back where it died, pushed out of the beam.
        assertTrue(Phone.x() < 405 && Phone.x() > 380);
    }

    @Test
    @Order(15)
    void theExitOpensOnceTheCratesAreEmptyAndEndsTheLevelWithTheTimeBonus() {
        // The wall west of the exit stops the player on this floor as it does on the platform.
        Phone.hold(Phone.LEFT, 3000);
        assertEquals(68, Phone.x());
        upAt(88);
        assertEquals(6, GameCanvas.actionType);
        close();
        // The locked crate takes one of the two gems.
        upAt(212);
        assertEquals(1, GameCanvas.gemCount);
        take(0);
        Phone.waitFor("loading bar", () -> GameCanvas.actionType == 3);
        assertEquals(0, GameCanvas.slotsA);
        // The emptied crate's rows are drawn again before the next key.
        Phone.waitFor("crate rows", () -> GameCanvas.menuMax == 0);
        take(0);
        Phone.waitFor("exits open", () -> GameCanvas.actionState == 3 && GameCanvas.actionType == 7);
        close();
        Phone.walkTo(88);
        Phone.press(Phone.UP);
        Phone.waitFor("summary", () -> GameCanvas.storyPhase == 2);
        long seconds = GameCanvas.elapsedMinutes * 60 + GameCanvas.elapsedSeconds;
        assertEquals(Math.max(0, 7500 - seconds * 10), GameCanvas.score);
        Phone.waitFor("page", () -> GameCanvas.transitionProgress == 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay();
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(1, GameCanvas.slotsA);
    }
}
