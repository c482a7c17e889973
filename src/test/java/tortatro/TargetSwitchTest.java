/*
 * Sets GameManager's static unit tables so that the map holds one ready monster and nothing else.
 * It then asks a fresh Player for its next target and expects none. Every replaced static is saved
 * first and restored in finally, because later tests read the same fields.
 */
package tortatro;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertNull;

/** The # key's target switch over a map whose only unit in reach cannot be targeted. */
@RunWith(InPhone.class)
public class TargetSwitchTest {

    /**
     * The timeout fails the test instead of letting a target search that never ends block the
     * whole run.
     */
    @Test(timeout = 5000)
    public void aMonsterInReachThatCannotBeLockedLeavesTheHeroWithoutATarget() {
        // Boxed copies of the byte counts and the table references, in the order the finally block
        // unpacks them.
        Object[] saved = {new Byte(GameScreen.pkMode), new Byte(GameManager.monsterCount), new Byte(GameManager.partyCount),
                new Byte(GameManager.npcCount), new Byte(GameManager.slotCount), GameManager.mapMonsters,
                GameManager.mapNpcs, GameManager.mapMobs, GameManager.mapUnits};
        try {
            GameScreen.pkMode = 0;
            GameManager.monsterCount = 1;
            GameManager.partyCount = 0;
            GameManager.npcCount = 0;
            GameManager.slotCount = 0;
            ChaseActor monster = new ChaseActor();
            monster.isReady = true;
            GameManager.mapMonsters = new ChaseActor[] {monster};
            GameManager.mapNpcs = new Creature[0];
            // No mobs and no other units, so the single monster is the only candidate the search
            // can see.
            GameManager.mapMobs = null;
            GameManager.mapUnits = null;
            Player hero = new Player();
            hero.findNextTarget();
            assertNull(hero.target);
        } finally {
            GameScreen.pkMode = ((Byte) saved[0]).byteValue();
            GameManager.monsterCount = ((Byte) saved[1]).byteValue();
            GameManager.partyCount = ((Byte) saved[2]).byteValue();
            GameManager.npcCount = ((Byte) saved[3]).byteValue();
            GameManager.slotCount = ((Byte) saved[4]).byteValue();
            GameManager.mapMonsters = (ChaseActor[]) saved[5];
            GameManager.mapNpcs = (Creature[]) saved[6];
            GameManager.mapMobs = (BattleUnit[]) saved[7];
            GameManager.mapUnits = (MoveUnit[]) saved[8];
        }
    }
}
