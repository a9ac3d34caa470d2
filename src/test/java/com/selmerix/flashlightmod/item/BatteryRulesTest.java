/*
 * Drives the shared test host through typed lines to check where a battery goes when it is swapped
 * out of a flashlight and the limits of a battery's energy storage, comparing the printed
 * inventory and energy lines with the expected text. The second test lowers MAX_ENERGY and sets it
 * back to 10000 in finally.
 */
package com.selmerix.flashlightmod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.example.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

/** The battery rules jobs 3 and 10 rest on: where a displaced battery goes, and the energy storage's limits. */
class BatteryRulesTest {

    @Test
    void aDisplacedBatteryGoesToTheInventoryOrIsDroppedWhenItIsFull() {
        TestHost.flashlightWithBattery(5000);
        // With room in the inventory, the expected listing shows the 5000 battery leaving the
        // flashlight into slot 1, while one full battery stays on the cursor.
        String out = TestHost.type("give battery 2", "pick 1", "click 0");
        assertTrue(out.endsWith("""
                  *0: 1 flashlightmod:flashlight off (model on=0.0) battery 10000
                   1: 1 flashlightmod:battery energy 5000
                  cursor: 1 flashlightmod:battery energy 10000
                """), out);

        TestHost.flashlightWithBattery(5000);
        // A large give fills the inventory, so the displaced battery shows up as a [drop] line
        // instead.
        out = TestHost.type("give battery 560", "click 1", "click 0");
        assertTrue(out.contains("[drop] 1 flashlightmod:battery"), out);
        assertTrue(out.contains("*0: 1 flashlightmod:flashlight off (model on=0.0) battery 10000"), out);
        assertTrue(out.endsWith("cursor: 7 flashlightmod:battery energy 10000\n"), out);
    }

    @Test
    void energyStorageSimulatesAndNeverReadsAboveTheCapacity() {
        TestHost.reset();
        TestHost.type("give battery", "energy 0 extract 1000");
        IEnergyStorage storage = Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(0)
                .getCapability(ForgeCapabilities.ENERGY).resolve().orElseThrow();
        // The battery is at 9000 of 10000, so a simulated receive of 500 fits whole, a simulated
        // extract of 9500 yields only 9000, and the stored 9000 shows that neither call changed
        // anything.
        assertEquals(500, storage.receiveEnergy(500, true));
        assertEquals(9000, storage.extractEnergy(9500, true));
        assertEquals(9000, storage.getEnergyStored());

        // A stack shares one charge, so it gives no energy as if it were one battery.
        String stacked = TestHost.type("give battery 2", "energy 1 extract 4000");
        assertTrue(stacked.contains("extract 0, stored 10000 of 10000"), stacked);

        FlashlightConfig.MAX_ENERGY.set(5000);
        try {
            String out = TestHost.type("energy 0 receive 100", "tooltip 0");
            // The capacity now sits below the stored 9000, yet the reading is capped at 5000 and
            // nothing more is accepted.
            assertTrue(out.contains("receive 0, stored 5000 of 5000"), out);
            assertTrue(out.contains("Energy: 5000 / 5000 FE (gold)\n  Charge: 100% (green)\n"), out);
        } finally {
            FlashlightConfig.MAX_ENERGY.set(10000);
        }
    }
}
