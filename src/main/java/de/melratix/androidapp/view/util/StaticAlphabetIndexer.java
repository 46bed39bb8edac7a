package de.melratix.androidapp.view.util;

import android.database.DataSetObserver;
import android.widget.SectionIndexer;

import domain.models.EntityObject;

import java.util.Collections;
import java.util.List;

/**
 * A SectionIndexer over a list of entities sorted by their sort strings. Each character of the
 * alphabet is one section; an entity whose sort string starts with none of them (or is null) falls
 * into the first section. Registered as an observer of the adapter, it recomputes the section
 * starts after every data change.
 */
public class StaticAlphabetIndexer<E extends EntityObject> extends DataSetObserver implements SectionIndexer {
    private final String alphabet;
    private final String[] sections;
    private List<E> entities = Collections.emptyList();
    /**
     * First list position of each section; null until asked for after a change.
     */
    private int[] sectionPositions;

    public StaticAlphabetIndexer(final String alphabet) {
        this.alphabet = alphabet;
        this.sections = new String[alphabet.length()];
        for (int i = 0; i < alphabet.length(); i++) {
            sections[i] = String.valueOf(alphabet.charAt(i));
        }
    }

    /**
     * The list is read, not copied, so later changes to it show after the next onChanged.
     */
    public void setEntities(final List<E> entities) {
        this.entities = entities;
        this.sectionPositions = null;
    }

    @Override
    public void onChanged() {
        sectionPositions = null;
    }

    @Override
    public void onInvalidated() {
        sectionPositions = null;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * The position of the first entity in this section or a later one; the list size when there
     * is none.
     */
    @Override
    public int getPositionForSection(final int section) {
        if (sectionPositions == null) {
            final int[] positions = new int[sections.length];
            int position = 0;
            for (int i = 0; i < sections.length; i++) {
                while (position < entities.size() && sectionOf(entities.get(position)) < i) {
                    position++;
                }
                positions[i] = position;
            }
            sectionPositions = positions;
        }
        return sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(final int position) {
        return sectionOf(entities.get(position));
    }

    private int sectionOf(final E entity) {
        final String sortString = entity.getSortString();
        if (sortString == null || sortString.length() == 0) {
            return 0;
        }
        final int section = alphabet.indexOf(Character.toUpperCase(sortString.charAt(0)));
        return section < 0 ? 0 : section;
    }
}
