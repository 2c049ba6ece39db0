/*
 * Checks the rules of Car and Scheduler on track 0's course. Speed and lean follow the key held,
 * and the car keeps to each section's ground. A collapsible row's countdown starts once, and the
 * car falls and is put back past the gap. Pickup slots fill in order, and Scheduler turns time
 * into 20 ms substeps and ranks cars by lapProgress.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** The rules of Car and Scheduler that RaceView rests on, on track 0's course. */
public class RaceRulesTest {
    Car car;

    @Before
    public void course() {
        Display.key = 0;
        Course.build(0);
        car = new Car();
        // The null entry shows that ranking skips empty slots.
        Scheduler.setCars(new Car[] {car, null});
        // Scheduler keeps its leftover milliseconds in a static field, so they are cleared before
        // each test.
        Scheduler.reset();
    }

    @Test
    public void theKeysSpeedUpBrakeAndLeanTheCar() {
        Display.key = Canvas.KEY_NUM6;
        car.update(20);
        // One 20 ms step with '6' held adds 12 * 20 = 240 to speed, and posX then gains 240 * 20 /
        // 20.
        assertEquals(240, car.speed);
        assertEquals(240 * 20 / 20, car.posX);
        // Speed reaches its cap of 12288 within about 52 steps, and lean, at 320 a step, reaches
        // 16384 within about 52.
        for (int i = 0; i < 200; ++i) {
            car.update(20);
        }
        assertEquals(Car.TOP_SPEED, car.speed);
        assertEquals(16384, car.lean);

        Display.key = 0;
        car.update(100);
        // With no key held the car coasts, losing 3 per ms: 3 * 100 = 300.
        assertEquals(Car.TOP_SPEED - 300, car.speed);
        assertTrue(car.lean < 16384);
        Display.key = Canvas.KEY_NUM4;
        car.update(100);
        // Braking loses 40 per ms, so another 4000 makes 4300 in all.
        assertEquals(Car.TOP_SPEED - 4300, car.speed);

        // Once finished, the car brakes whatever key is held.
        car.state = 1;
        Display.key = Canvas.KEY_NUM6;
        car.update(100);
        // With state 1, update acts as if '4' were held, so '6' still loses 4000.
        assertEquals(Car.TOP_SPEED - 8300, car.speed);
    }

    @Test
    public void theCarKeepsToItsSectionsGroundAndFallsWhereARowIsGone() {
        // Track 0's section starting at 1040 has ground -16. One unit short of 1040, the car is
        // still on the section at 576, whose ground is 0. Speed is 0 here, so posX stays where it
        // is set.
        car.posX = (1040 << 12) - 1;
        car.update(20);
        assertEquals(0, car.posY);
        car.posX = 1040 << 12;
        car.update(20);
        assertEquals(-16 << 12, car.posY);
        car.posX = 1360 << 12;
        car.update(20);
        assertEquals(8 << 12, car.posY);
        assertFalse(car.isPitted());

        // Rolling onto a collapsible row starts its countdown once.
        car.posX = 50 << Course.ROW_SHIFT;
        // Row 50 lies within track 0's collapsible rows, 48 to 55.
        car.update(20);
        assertEquals(50, car.trackIndex[0]);
        assertEquals(Car.COLLAPSE_MS, Course.pickupStates[0][50]);
        // A row whose state is already nonzero keeps its count.
        Course.pickupStates[0][50] = 100;
        car.update(20);
        assertEquals(100, Course.pickupStates[0][50]);

        // Flag bit 1 makes the row fall away. fallSpeed grows by 448 each 20 ms step, so the
        // 48-cell depth of 196608 is reached after about 30 steps.
        Course.rowFlags[0][50] = 1;
        car.update(20);
        assertTrue(car.isPitted());
        assertFalse(car.crashed);
        int steps = 0;
        // The 100-step cap only stops an endless loop if the car never crashes.
        while (!car.crashed && ++steps < 100) {
            car.update(20);
        }
        assertTrue(car.crashed);
        // The car is put on row 56, just past endIndex 55. That row's flag is clear, so the next
        // update puts it back on the ground.
        assertEquals(Course.endIndex + 1 << Course.ROW_SHIFT, car.posX);
        assertFalse(car.isPitted());
        car.update(20);
        assertFalse(car.crashed);
    }

    @Test
    public void aNewlyHitPartTakesTheFirstFreePickupSlot() {
        car.markPickup(2, true);
        // A part that is still hit takes no second slot.
        car.markPickup(2, true);
        car.markPickup(4, true);
        assertTrue(car.hit[2] && car.hit[4]);
        assertEquals(2, car.pickupSlots[0]);
        assertEquals(4, car.pickupSlots[1]);
        assertEquals(-1, car.pickupSlots[2]);
        assertEquals(2, car.boostCount());
        // Clearing a part leaves the slots filled, so boostCount stays 2.
        car.markPickup(3, false);
        assertFalse(car.hit[3]);
        assertEquals(2, car.boostCount());
    }

    @Test
    public void theSchedulerHandsOutWholeSubstepsAndRanksTheCars() {
        // 30 ms gives one substep and carries 10. The next 30 ms makes 40, which is two substeps
        // with 0 carried. Then 15 ms gives none and holds 15, which reset clears.
        Scheduler.advance(30, 0, 0);
        assertEquals(1, RaceView.updateSteps);
        Scheduler.advance(30, 0, 0);
        assertEquals(2, RaceView.updateSteps);
        Scheduler.advance(15, 0, 0);
        assertEquals(0, RaceView.updateSteps);
        Scheduler.reset();
        Scheduler.advance(15, 0, 0);
        assertEquals(0, RaceView.updateSteps);
        Scheduler.reset();
        // 10 << 1 plus 40 extra is 60 ms, which is three substeps.
        Scheduler.advance(10, 1, 40);
        assertEquals(3, RaceView.updateSteps);

        Car ahead = new Car();
        ahead.lapProgress = 10;
        Scheduler.setCars(new Car[] {car, null, ahead});
        // place is 1 plus the number of cars with greater lapProgress, so cars with equal progress
        // share first place.
        Scheduler.advance(0, 0, 0);
        assertEquals(2, car.getPlace());
        assertEquals(1, ahead.getPlace());
        car.lapProgress = 10;
        Scheduler.advance(0, 0, 0);
        assertEquals(1, car.getPlace());
    }
}
