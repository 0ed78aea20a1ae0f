/*
 * Checks the ride session state machine. A new machine is inactive and activates only once. It
 * accepts input only while active, and only when each sequence number is higher than the last
 * accepted one. When stopped, it keeps the first reason given. beginStop and end return true only
 * on their first effective call. Ending with a null reason records UNKNOWN.
 */
package com.mivinor.findmesalvation.domain.ride;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivinor.findmesalvation.api.ride.RideStopReason;

import java.util.UUID;

import org.junit.jupiter.api.Test;

public class RideSessionStateMachineTest {
    @Test
    void inputIsTakenOnlyWhileActiveAndOnlyWithARisingSequence() {
        RideSessionStateMachine machine = new RideSessionStateMachine(UUID.randomUUID(), 3L);
        assertFalse(machine.acceptInput(0L), "not active yet");
        assertTrue(machine.activate());
        assertFalse(machine.activate());
        assertTrue(machine.acceptInput(0L));
        assertFalse(machine.acceptInput(0L), "repeated");
        // Sequences may skip ahead: 5 is accepted after 0 and becomes the mark that later inputs
        // must exceed.
        assertTrue(machine.acceptInput(5L));
        assertFalse(machine.acceptInput(4L), "older");
        assertEquals(5L, machine.lastInputSequence());
        machine.beginStop(RideStopReason.DISMOUNTED);
        assertFalse(machine.acceptInput(6L), "stopping");
    }

    @Test
    void stoppingIsIdempotentAndKeepsTheFirstReason() {
        RideSessionStateMachine machine = new RideSessionStateMachine(UUID.randomUUID(), 3L);
        machine.activate();
        assertTrue(machine.beginStop(RideStopReason.DISMOUNTED));
        assertFalse(machine.beginStop(RideStopReason.REPLACED));
        // end after beginStop still succeeds once and moves the machine to ENDED, but its reason
        // does not replace DISMOUNTED.
        assertTrue(machine.end(RideStopReason.SERVER_STOPPING));
        assertFalse(machine.end(RideStopReason.SERVER_STOPPING), "a stop event is posted once");
        assertEquals(RideStopReason.DISMOUNTED, machine.stopReason());
        assertEquals(RideSessionStateMachine.State.ENDED, machine.state());

        // A machine that was never activated can still be ended.
        RideSessionStateMachine unnamed = new RideSessionStateMachine(UUID.randomUUID(), 3L);
        unnamed.end(null);
        assertEquals(RideStopReason.UNKNOWN, unnamed.stopReason());
    }
}
