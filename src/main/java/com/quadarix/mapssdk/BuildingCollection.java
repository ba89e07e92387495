package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BuildingCollection implements MPModelBase {
    final List<Building> buildings;

    BuildingCollection(List<Building> buildings) {
        this.buildings = buildings;
    }

    public List<Building> getBuildings() {
        final List<Building> current = new ArrayList<>(buildings.size());
        for (Building building : buildings) {
            if ((building.flags & 3) != 3) {
                current.add(building);
            }
        }
        return current;
    }

    /**
     * Takes the newer collection, in its order: buildings that stay are updated in place and
     * flagged 2, new ones are flagged 1, and those that are gone stay flagged 3 until
     * markProcessed().
     */
    final boolean replaceBuildings(BuildingCollection newer) {
        final HashMap<String, Building> byId = new HashMap<>();
        for (Building building : buildings) {
            byId.put(building.getId(), building);
        }
        final List<Building> replaced = new ArrayList<>(newer.buildings.size());
        for (Building building : newer.buildings) {
            final Building existing = byId.remove(building.getId());
            if (existing != null) {
                existing.updateFrom(building);
                existing.setFlags(2);
                replaced.add(existing);
            } else {
                building.setFlags(1);
                replaced.add(building);
            }
        }
        for (Building removed : byId.values()) {
            removed.setFlags(3);
            replaced.add(removed);
        }
        buildings.clear();
        buildings.addAll(replaced);
        return true;
    }

    /** Drops the removed buildings and clears the flags of the last update. */
    final void markProcessed() {
        final Iterator<Building> i = buildings.iterator();
        while (i.hasNext()) {
            final Building building = i.next();
            if ((building.flags & 3) == 3) {
                i.remove();
            } else {
                building.flags &= ~3;
            }
        }
    }
}
