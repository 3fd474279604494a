package com.telverel.wps;

import android.graphics.Rect;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A list of rectangles with inclusive bounds, as the capture engine collects the changed parts
 * of a frame.
 */
public class RectAlgebra
{
    private final LinkedList<Rect> m_RectList = new LinkedList<Rect>();

    public void Clear()
    {
        m_RectList.clear();
    }

    public void Add(Rect rect)
    {
        m_RectList.add(rect);
    }

    /**
     * Adds rect, first merging into it every rectangle it overlaps or touches, so that no two
     * rectangles of the list overlap.
     */
    public void Join(Rect rect)
    {
        Rect r = new Rect(rect);
        boolean bMerged = true;
        while (bMerged) {
            bMerged = false;
            for (Iterator<Rect> it = m_RectList.iterator(); it.hasNext(); ) {
                Rect q = it.next();
                if (q.left <= r.right + 1 && r.left <= q.right + 1 && q.top <= r.bottom + 1 && r.top <= q.bottom + 1) {
                    r.set(Math.min(r.left, q.left), Math.min(r.top, q.top), Math.max(r.right, q.right),
                            Math.max(r.bottom, q.bottom));
                    it.remove();
                    bMerged = true;
                }
            }
        }
        m_RectList.add(r);
    }

    public List<Rect> GetRectList()
    {
        return m_RectList;
    }
}
