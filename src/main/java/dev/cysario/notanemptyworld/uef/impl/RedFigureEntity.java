package dev.cysario.notanemptyworld.uef.impl;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The Red Figure: a {@link WatcherEntity} variant that never grows with
 * appearances.
 */
public class RedFigureEntity extends WatcherEntity {
	public RedFigureEntity(EntityType<? extends RedFigureEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected boolean growsWithAppearances() {
		// Keeps the figure's size fixed no matter how many times it has appeared.
		return false;
	}
}
