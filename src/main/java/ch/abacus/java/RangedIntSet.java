/*
 * Keeps a sorted set of non-negative ints as a compact int array in which a negative entry -e
 * closes a range opened by the entry before it, so [1, -8, 10] holds 1 through 8 and 10. Lookups
 * go through a Finder that getFinder builds lazily for the current count and caches in mFinder, so
 * every change to the array or count must drop that cache through resetFinder. Single-value and
 * range edits patch the array in place with _insert, _insertGap2 and _remove. removeRange, and,
 * remove and the containment tests are built from inverted and or. toString and valueOf(String)
 * share one text form, and write and create share one binary layout.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;
import ch.abacus.java.io.ByteArrayInputStream;
import ch.abacus.java.io.ByteArrayOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A compressed set of integers that stores ranges instead of each individual value. For example [1, 2, 3, 4, 5, 6, 7, 8] will be stored as [1, -8] (which reads 1 to 8).
 * <p>
 * Only values from 0 to Integer.MAX_VALUE can be stored.
 */
@Reviewed("CR-ATK-186")
public class RangedIntSet implements Cloneable, Emptyable {

    /**
     * Shared instances made by asImmutable, whose overridden mutators throw
     * UnsupportedOperationException; FULL comes from range(0, Integer.MAX_VALUE) and is stored as
     * [0, -Integer.MAX_VALUE].
     */
    public static final RangedIntSet EMPTY = new RangedIntSet().asImmutable();
    public static final RangedIntSet FULL = RangedIntSet.range(0, Integer.MAX_VALUE).asImmutable();

    /**
     * A value less than 0 marks the end of a range starting at the preceding element, stored as <i>-rangeEnd</i>
     */
    private int mSet[];
    /**
     * Number of used slots in mSet; the array may be longer than this and is null after clear, so
     * loops and copies are bounded by mCount, not mSet.length.
     */
    private int mCount;
    /**
     * Lookup strategy cached by getFinder. The variants for small counts capture array values when
     * built, so any write to mSet or mCount must be followed by resetFinder, or later lookups see
     * stale data.
     */
    private Finder mFinder;

    /**
     * Private: instances come from the static factories, clone and the set operations.
     */
    private RangedIntSet() {
        super();
    }

    public boolean contains(final int value) {
        if (value < 0) {
            return false;
        }
        
        // A hit means the value is stored as a single value, as a range start or, through the
        // absolute comparison, as a range end.
        int index = find(value);
        if (index >= 0) {
            return true;
        }
        // Otherwise the value lies inside a range exactly when the entry at its insertion point is
        // a range end; in [1, -8], find(5) returns -2, so index 1 holds -8 and 5 counts as
        // contained.
        index = -(index + 1);
        
        return index < mCount && mSet[index] < 0;
    }

    /**
     * @param value must be positive or zero!
     * @return the index if found, otherwise -(insertion point + 1)
     */
    int findBinary(final int value) {
        int l = 0;
        int u = mCount - 1;
        int i;
        int x;

        // Binary search over absolute values, which ascend because range ends are only negated,
        // not reordered; [1, -8, 10] searched for 9 compares 8, then 10, and returns -3 for
        // insertion point 2.
        while (l <= u) {
            i = (l + u) >>> 1;
            x = Math.abs(mSet[i]);
            if (x < value) {
                l = i + 1;
            } else {
                if (x > value) {
                    u = i - 1;
                } else {
                    return i;
                }
            }
        }

        return -(l + 1);
    }

    /**
     * @param value must be positive or zero!
     */
    int find(final int value) {
        // Every lookup in this class goes through here, so it always uses the finder matching the
        // current count.
        return getFinder().find(value);
    }

    @Nonnull
    private Finder getFinder() {
        if (mFinder != null) {
            return mFinder;
        }

        // Sets of up to two entries get a finder that compares against captured values instead of
        // searching; larger sets use findBinary, which reads mSet and mCount on each call.
        switch (mCount) {
        case 0:
            mFinder = new Finder() {

                @Override
                public int find(final int value) {
                    return -1;
                }

            };
            break;
        case 1:
            final int s0 = mSet[0];
            mFinder = new Finder() {

                @Override
                public int find(final int value) {
                    // With one entry, -1 and -2 encode insertion points 0 and 1, the same results
                    // findBinary would give.
                    return value < s0 ? -1 : value > s0 ? -2 : 0;
                }

            };
            break;
        case 2:
            final int k0 = mSet[0];
            final int k1 = mSet[1];
            if (k1 < 0) { // a range
                mFinder = new Finder() {

                    @Override
                    public int find(final int value) {
                        // The end is compared by its absolute value -k1, as in findBinary; a value
                        // between k0 and that end yields -2, insertion point 1, which contains
                        // reads as inside the range.
                        return value < k0 ? -1 : value == k0 ? 0 : value == -k1 ? 1 : value < -k1 ? -2 : -3;
                    }

                };
            } else {
                mFinder = new Finder() {

                    @Override
                    public int find(final int value) {
                        return value < k0 ? -1 : value == k0 ? 0 : value == k1 ? 1 : value < k1 ? -2 : -3;
                    }

                };
            }
            break;
        default:
            mFinder = this::findBinary;
        }

        return mFinder;
    }

    /**
     * Whether the element at pos starts a range, i.e. the next element is a range end.
     */
    private boolean isRangeStart(final int pos) {
        // The bounds checks let callers pass an insertion point equal to mCount, or a position of
        // -1, and simply get false.
        return pos < mCount - 1 && pos >= 0 && mSet[pos + 1] < 0;
    }

    /**
     * Whether the element at index is a range end.
     */
    private boolean isRangeEnd(final int index) {
        return index < mCount && index >= 0 && mSet[index] < 0;
    }

    /**
     * Whether value directly follows the element before index.
     */
    private boolean needsMergeBack(final int index, final int value) {
        if (index < 1) {
            return false;
        }
        final int i = index - 1;

        // The absolute value makes a preceding range end count too: with [1, -3], index 2 and
        // value 4 give true.
        return i < mCount && Math.abs(mSet[i]) == value - 1;
    }

    /**
     * Whether the element at index directly follows value.
     */
    private boolean needsMergeForward(final int index, final int value) {
        // Only a non-negative entry can equal value + 1, so a range end at index never triggers a
        // forward merge.
        return index >= 0 && index < mCount && mSet[index] == value + 1;
    }

    public boolean addValue(final int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative values are not allowed");
        }

        // A hit on a single value, a range start or a range end all mean the value is already
        // present.
        final int index = find(value);
        if (index >= 0) {
            return false; // value already exists
        }

        // find insert position putting the element where it belongs
        boolean changed = false;
        final int insPos = -(index + 1);
        // An insertion point on a range end means the value lies strictly inside that range, so
        // false is returned and nothing changes.
        if (isRangeEnd(insPos)) {
            return changed; // no change, we already have that!
        }
        try {
            // The value touches the entry before insPos; the nested branches decide whether that
            // neighbour is extended or joined with the next one.
            if (needsMergeBack(insPos, value)) {
                // The value fills a one-wide gap, so both neighbours merge, for example [1, -3, 5,
                // -7] plus 4.
                if (needsMergeForward(insPos, value)) {
                    if (isRangeStart(insPos)) {
                        // Dropping the old end -3 and the start 5 from insPos - 1 leaves [1, -7];
                        // with a single value before, as in [3, 5, -7] plus 4, only the start is
                        // removed, giving [3, -7].
                        if (isRangeEnd(insPos - 1)) {
                            _remove(insPos - 1, 2);
                        } else {
                            _remove(insPos);
                        }
                    } else {
                        // The following single value becomes a range end: [1, -3, 5] plus 4 turns
                        // into [1, -3, -5], and removing the now inner end gives [1, -5]; [3, 5]
                        // plus 4 just becomes [3, -5].
                        mSet[insPos] = -mSet[insPos];
                        if (isRangeEnd(insPos - 1)) {
                            _remove(insPos - 1);
                        }
                    }
                } else {
                    // Only the previous entry touches the value: a range end moves up, [1, -3] to
                    // [1, -4], while a single value gets a new end inserted, [3] to [3, -4].
                    if (isRangeEnd(insPos - 1)) {
                        mSet[insPos - 1] = -value;
                    } else {
                        _insert(insPos, -value);
                    }
                }
            } else {
                // Only the next entry touches the value: a range start moves down, [5, -7] to [4,
                // -7]; a single value gets the new value inserted before it and is then negated,
                // [5] to [4, 5] to [4, -5].
                if (needsMergeForward(insPos, value)) {
                    if (isRangeStart(insPos)) {
                        mSet[insPos] = value;
                    } else {
                        _insert(insPos, value);
                        mSet[insPos + 1] = -mSet[insPos + 1];
                    }
                } else {
                    // No neighbour touches the value, so it goes in as a single value.
                    _insert(insPos, value);
                }
            }
        } finally {
            // Reset in finally because direct writes such as mSet[insPos] = value change captured
            // values without passing through the count helpers.
            resetFinder();
        }

        changed = true;

        return changed;

    }

    public RangedIntSet removeRange(int fromValue, int toValue) {
        if (fromValue < 0 || toValue < 0) {
            throw new IllegalArgumentException("Negative values are not allowed");
        }
        if (fromValue > toValue) {
            final int t = fromValue;
            fromValue = toValue;
            toValue = t;
        }
        // Equal bounds go through the single-value path.
        if (toValue - fromValue == 0) {
            removeValue(fromValue);
        } else {
            // Removal works on the complement: invert over the whole int range, add the range
            // there and invert back. [0, -9] minus 3..5 gives the complement [10,
            // -Integer.MAX_VALUE], then [3, -5, 10, -Integer.MAX_VALUE], which inverts to [0, -2,
            // 6, -9].
            RangedIntSet res = inverted(Integer.MAX_VALUE);
            res.addRange(fromValue, toValue);
            res = res.inverted(Integer.MAX_VALUE);
            // The result's array and count are taken over directly, and resetFinder drops the
            // finder that still describes the old array.
            mCount = res.mCount;
            mSet = res.mSet;
            resetFinder();
        }
        return this;

    }

    public RangedIntSet addRange(int fromValue, int toValue) {
        if (fromValue < 0 || toValue < 0) {
            throw new IllegalArgumentException("Negative values are not allowed");
        }
        if (fromValue > toValue) {
            final int t = fromValue;
            fromValue = toValue;
            toValue = t;
        }
        if (toValue - fromValue == 0) {
            addValue(fromValue);
        } else {
            // iFrom and iTo keep find's sign so the branches can tell whether an endpoint is
            // already stored; pFrom and pTo are the positions each endpoint occupies or would be
            // inserted at.
            final int iFrom = find(fromValue);
            final int pFrom = absoluteIndex(iFrom);
            final int iTo = find(toValue);
            final int pTo = absoluteIndex(iTo);

            // The new range starts at or below the first stored value and ends above the last one,
            // so it replaces everything: [5, 8, -9] plus 3..12 becomes [3, -12]. An empty set also
            // lands here, with pFrom and pTo both 0.
            if (pFrom == 0 && pTo >= mCount) { // fastpath
                mSet = new int[] { fromValue, -toValue };
                setCount(2);
            } else if (iFrom < 0) {
                // fromValue directly follows the entry before pFrom, so the new range joins onto
                // that entry instead of opening a new one.
                if (needsMergeBack(pFrom, fromValue)) {
                    // toValue also directly precedes the entry at pTo, so the new range bridges
                    // both neighbours and the entries between them go away.
                    if (needsMergeForward(pTo, toValue)) {
                        if (isRangeEnd(pFrom - 1)) {
                            if (isRangeStart(pTo) || isRangeEnd(pTo)) {
                                // [1, -3, 6, -8] plus 4..5 removes the end -3 and the start 6 and
                                // leaves [1, -8].
                                _remove(pFrom - 1, pTo - pFrom + 2);
                            } else {
                                // A single value at pTo becomes the end instead: [1, -3, 6] plus
                                // 4..5 turns 6 into -6 and removes -3, giving [1, -6].
                                mSet[pTo] = -Math.abs(mSet[pTo]);
                                _remove(pFrom - 1, pTo - pFrom + 1);
                            }
                        } else {
                            if (isRangeStart(pTo) || isRangeEnd(pTo)) {
                                _remove(pFrom, pTo - pFrom + 1);
                            } else {
                                mSet[pTo] = -Math.abs(mSet[pTo]);
                                _remove(pFrom, pTo - pFrom);
                            }
                        }
                    } else if (pTo <= pFrom) {
                        if (isRangeEnd(pFrom - 1)) {
                            if (isRangeStart(pTo)) {
                                if (iTo < 0) {
                                    mSet[pTo - 1] = -toValue;
                                } else {
                                    _remove(pFrom - 1, pTo - (pFrom - 2));
                                }
                            } else {
                                if (iTo >= 0) {
                                    mSet[pTo] = -toValue;
                                    _remove(pFrom - 1, pTo - (pFrom - 1));
                                } else {
                                    // The range before simply gets a new end: [1, -3] plus 4..6
                                    // gives [1, -6].
                                    mSet[pFrom - 1] = -toValue;
                                }
                            }
                        } else {
                            if (pTo == mCount) {
                                // A single value at the end of the array gets an end appended: [3]
                                // plus 4..6 gives [3, -6].
                                _insert(pFrom, -toValue);
                            } else {
                                if (isRangeStart(pTo)) {
                                    if (iTo < 0) {
                                        _insert(pFrom, -toValue);
                                    } else {
                                        _remove(pTo);
                                    }
                                } else {
                                    if (iTo >= 0) {
                                        mSet[pTo] = -Math.abs(mSet[pTo]);
                                    } else {
                                        if (pTo == pFrom) {
                                            if (!isRangeEnd(pFrom)) {
                                                _insert(pTo, -toValue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Entries lie between the endpoints and are absorbed into the range that
                        // is extended from the entry before pFrom.
                        if (isRangeEnd(pFrom - 1)) {
                            if (isRangeEnd(pTo)) {
                                // toValue falls on or inside the range ending at pTo, so removing
                                // everything from the old end before fromValue up to pTo leaves
                                // one range: [1, -3, 5, -9] plus 4..7 gives [1, -9].
                                _remove(pFrom - 1, pTo - (pFrom - 1));
                            } else {
                                if (pTo == mCount) {
                                    mSet[pTo - 1] = -toValue;
                                    _remove(pFrom - 1, pTo - (pFrom - 0));
                                } else {
                                    if (iTo < 0) {
                                        mSet[pTo - 1] = -toValue;
                                        _remove(pFrom - 1, pTo - (pFrom - 0));
                                    } else {
                                        if (isRangeStart(pTo)) {
                                            _remove(pFrom - 1, pTo - (pFrom - 2));
                                        } else {
                                            mSet[pTo] = -toValue;
                                            _remove(pFrom - 1, pTo - (pFrom - 1));
                                        }
                                    }
                                }
                            }
                        } else {
                            if (isRangeEnd(pTo)) {
                                _remove(pFrom, pTo - pFrom);
                            } else {
                                if (iTo < 0) {
                                    mSet[pTo - 1] = -toValue;
                                    _remove(pFrom, pTo - (pFrom - 0 + 1));
                                } else {
                                    if (isRangeStart(pTo)) {
                                        _remove(pFrom, pTo - (pFrom - 0 - 1));
                                    } else {
                                        mSet[pTo] = -toValue;
                                        _remove(pFrom, pTo - (pFrom - 0));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Only toValue touches a neighbour: it directly precedes the entry at pTo.
                    if (needsMergeForward(pTo, toValue)) {
                        if (pTo <= pFrom) {
                            if (isRangeStart(pFrom)) {
                                // A range start at pFrom just moves down: [5, -8] plus 2..4 gives
                                // [2, -8]; a single value there is negated into an end and
                                // fromValue is inserted before it, so [5] becomes [2, -5].
                                mSet[pFrom] = fromValue;
                            } else {
                                mSet[pFrom] = -Math.abs(mSet[pFrom]);
                                _insert(pFrom, fromValue);
                            }
                        } else {
                            if (isRangeStart(pTo)) {
                                if (isRangeEnd(pFrom)) {
                                    _remove(pFrom, (pTo - (pFrom - 1)));
                                } else {
                                    mSet[pFrom] = fromValue;
                                    _remove(pFrom + 1, pTo - pFrom);
                                }
                            } else {
                                if (isRangeEnd(pFrom)) {
                                    if (!isRangeEnd(pTo)) {
                                        mSet[pTo] = -Math.abs(mSet[pTo]);
                                    }
                                    _remove(pFrom, pTo - pFrom);
                                } else {
                                    mSet[pFrom] = fromValue;
                                    if (!isRangeEnd(pTo)) {
                                        mSet[pTo] = -Math.abs(mSet[pTo]);
                                    }
                                    _remove(pFrom + 1, pTo - (pFrom + 1));
                                }
                            }
                        }
                    } else {
                        // Neither endpoint touches a neighbour and no entry lies between them.
                        if (pFrom == pTo) {
                            // Both endpoints sit inside the range ending at pFrom, so the new
                            // range is already covered and nothing changes.
                            if (isRangeEnd(pFrom)) {

                            } else if (isRangeStart(pTo)) {
                                if (iTo < 0) {
                                    // The gap before a range start receives a new two-entry range:
                                    // [10, -12] plus 2..5 gives [2, -5, 10, -12].
                                    _insertGap2(pFrom);
                                    mSet[pFrom] = fromValue;
                                    mSet[pFrom + 1] = -toValue;
                                } else {
                                    // toValue is that range start, so only the start moves down:
                                    // [5, -8] plus 2..5 gives [2, -8].
                                    mSet[pFrom] = fromValue;
                                }
                            } else {
                                if (pFrom < mCount) {
                                    if (iTo < 0) {
                                        _insertGap2(pFrom);
                                        mSet[pFrom] = fromValue;
                                        mSet[pFrom + 1] = -toValue;
                                    } else {
                                        // toValue is the single value at pFrom, which becomes the
                                        // end: [5] plus 2..5 gives [2, 5] and then [2, -5].
                                        _insert(pFrom, fromValue);
                                        mSet[pFrom + 1] = -toValue;
                                    }
                                } else {
                                    // Past the last entry the new range is appended as a start and
                                    // a negated end.
                                    _insertGap2(pFrom);
                                    mSet[pFrom] = fromValue;
                                    mSet[pFrom + 1] = -toValue;
                                }
                            }
                        } else {
                            if (isRangeEnd(pTo)) {
                                // Both endpoints fall inside ranges, so the entries from pFrom up
                                // to pTo are dropped and the two ranges join: [1, -4, 6, -9] plus
                                // 3..7 gives [1, -9].
                                if (isRangeEnd(pFrom)) {
                                    _remove(pFrom, pTo - pFrom);
                                } else {
                                    // fromValue overwrites the first entry in the span and the
                                    // rest up to the range end goes: [5, -6, 8, -9] plus 2..9
                                    // gives [2, -9].
                                    mSet[pFrom] = fromValue;
                                    _remove(pFrom + 1, pTo - (pFrom + 1));
                                }
                            } else if (isRangeStart(pTo)) {
                                if (isRangeEnd(pFrom)) {
                                    if (iTo < 0) {
                                        mSet[pTo - 1] = -toValue;
                                        _remove(pFrom, pTo - (pFrom + 1));
                                    } else {
                                        _remove(pFrom, pTo - (pFrom - 1));
                                    }
                                } else {
                                    if (iTo < 0) {
                                        if (pFrom == pTo - 1) {
                                            mSet[pFrom] = fromValue;
                                            _insert(pTo, -toValue);
                                        } else {
                                            mSet[pFrom] = fromValue;
                                            mSet[pTo - 1] = -toValue;
                                            _remove(pFrom + 1, pTo - (pFrom + 2));
                                        }
                                    } else {
                                        mSet[pFrom] = fromValue;
                                        _remove(pFrom + 1, pTo - pFrom);
                                    }
                                }
                            } else if (isRangeEnd(pFrom)) {
                                if (iTo < 0) {
                                    _insert(pTo, -toValue);
                                    _remove(pFrom, pTo - pFrom);
                                } else {
                                    mSet[pTo] = -Math.abs(mSet[pTo]);
                                    _remove(pFrom, pTo - pFrom);
                                }
                            } else {
                                mSet[pFrom] = fromValue;
                                if (iTo < 0) {
                                    _insert(pTo, -toValue);
                                    _remove(pFrom + 1, pTo - (pFrom + 1));
                                } else {
                                    mSet[pTo] = -Math.abs(mSet[pTo]);
                                    _remove(pFrom + 1, pTo - (pFrom + 1));
                                }
                            }
                        }
                    }
                }
            } else {
                if (pFrom == mCount) {
                    _insert(pFrom + 1, -toValue);
                } else {
                    // fromValue is stored as a range end, so that range already covers it and
                    // keeps its own start; only the end is moved out to toValue.
                    if (isRangeEnd(pFrom)) {
                        if (needsMergeForward(pTo, toValue)) {
                            if (isRangeStart(pTo)) {
                                // TODO: unnecessary
                                if (isRangeEnd(pFrom) && isRangeStart(pTo)) {
                                    _remove(pFrom, pTo - pFrom + 1);
                                }
                            } else {
                                if (isRangeEnd(pTo)) {
                                    _remove(pTo, pTo - pFrom + 1);
                                } else {
                                    mSet[pTo] = -Math.abs(mSet[pTo]);
                                    _remove(pFrom, pTo - pFrom);
                                }
                            }
                        } else {
                            if (isRangeEnd(pFrom)) {
                                if (isRangeStart(pTo)) {
                                    if (iTo < 0) {
                                        mSet[pTo - 1] = -toValue;
                                        _remove(pFrom, pTo - (pFrom + 1));
                                    } else {
                                        _remove(pFrom, pTo - (pFrom - 0) + 1);
                                    }
                                } else {
                                    if (isRangeEnd(pTo)) {
                                        _remove(pFrom, pTo - pFrom);
                                    } else {
                                        if (pTo == mCount) {
                                            _insert(pTo, -toValue);
                                            _remove(pFrom, pTo - pFrom);
                                        } else {
                                            if (iTo < 0) {
                                                mSet[pTo - 1] = -toValue;
                                                _remove(pFrom, pTo - (pFrom + 1));
                                            } else {
                                                mSet[pTo] = -toValue;
                                                _remove(pFrom, pTo - pFrom);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // fromValue is stored as a single value or a range start; it stays the
                        // start and the entries after it up to toValue are rewritten.
                        if (needsMergeForward(pTo, toValue)) {
                            if (isRangeStart(pTo)) {
                                _remove(pFrom + 1, pTo - pFrom);
                            } else if (isRangeEnd(pTo)) {
                                _remove(pTo, pTo - pFrom + 1);
                            } else {
                                mSet[pTo] = -Math.abs(mSet[pTo]);
                                _remove(pFrom + 1, pTo - (pFrom + 1));
                            }
                        } else {
                            if (isRangeStart(pFrom)) {
                                if (isRangeEnd(pTo)) {
                                    _remove(pFrom + 1, pTo - (pFrom + 1));
                                } else if (isRangeStart(pTo)) {
                                    if (iTo < 0) {
                                        mSet[pTo - 1] = -toValue;
                                        _remove(pFrom + 1, pTo - (pFrom + 2));
                                    } else {
                                        _remove(pFrom + 1, pTo - pFrom);
                                    }
                                } else {
                                    if (pTo == mCount) {
                                        mSet[pTo - 1] = -toValue;
                                        _remove(pFrom + 1, pTo - (pFrom + 2));
                                    } else {
                                        if (iTo < 0) {
                                            // [2, -4, 20] plus 2..9 writes -9 over the old end,
                                            // and the zero-length removal leaves [2, -9, 20].
                                            mSet[pTo - 1] = -toValue;
                                            _remove(pFrom + 1, pTo - (pFrom + 2));
                                        } else {
                                            mSet[pTo] = -Math.abs(mSet[pTo]);
                                            _remove(pFrom + 1, pTo - (pFrom + 1));
                                        }
                                    }
                                }
                            } else {
                                if (isRangeStart(pTo)) {
                                    if (iTo < 0) {
                                        if (pFrom + 1 == pTo) {
                                            _insert(pTo, -toValue);
                                        } else {
                                            mSet[pTo - 1] = -toValue;
                                            _remove(pFrom + 1, pTo - (pFrom + 2));
                                        }
                                    } else {
                                        _remove(pFrom + 1, pTo - (pFrom - 0));
                                    }
                                } else if (isRangeEnd(pTo)) {
                                    _remove(pFrom + 1, pTo - (pFrom + 1));
                                } else {
                                    if (iTo >= 0) {
                                        mSet[pTo] = -Math.abs(mSet[pTo]);
                                        _remove(pFrom + 1, pTo - (pFrom + 1));
                                    } else {
                                        if (pTo == mCount) {
                                            if (pFrom + 1 < pTo) {
                                                mSet[pTo - 1] = -toValue;
                                                _remove(pFrom + 1, pTo - (pFrom + 2));
                                            } else {
                                                _insert(pTo, -toValue);
                                            }
                                        } else if (pFrom + 1 < pTo) {
                                            mSet[pTo - 1] = -toValue;
                                            _remove(pFrom + 1, pTo - (pFrom + 2));
                                        } else {
                                            // Nothing lies between the single value and toValue,
                                            // so an end is inserted after it: [2, 9] plus 2..5
                                            // gives [2, -5, 9].
                                            _insert(pTo, -toValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Several branches write into mSet without changing the count, so the finder is always
        // reset here.
        resetFinder();

        return this;
    }

    public RangedIntSet add(final int... values) {
        // Values are added one by one; a negative one throws from addValue after the earlier ones
        // are already in.
        if (values != null) {
            for (final int value : values) {
                addValue(value);
            }
        }

        return this;
    }

    public void set(final int... values) {
        // clear runs first, so the set ends up holding exactly the given values, or nothing for
        // null.
        clear();
        if (values != null) {
            for (final int value : values) {
                addValue(value);
            }
        }
    }

    public void clear() {
        // With the array dropped, the next insert allocates a new one through ArrayUtil.grow.
        mCount = 0;
        mSet = null;
        resetFinder();
    }

    private void setCapacity(final int capacity) {
        // A non-positive capacity empties the set; a capacity equal to the current length or below
        // mCount is ignored, so entries are never cut off.
        if (capacity <= 0) {
            if (mCount > 0) {
                clear();
            }
        } else {
            if (mSet != null && (capacity == mSet.length || capacity < mCount)) {
                return;
            }

            final int[] oldSet = mSet;
            mSet = new int[capacity];
            if (oldSet != null && oldSet.length > 0) {
                System.arraycopy(oldSet, 0, mSet, 0, mCount);
            }
        }
    }

    public void trimToSize() {
        // With mCount 0 this takes the non-positive branch, which leaves an already empty set
        // untouched.
        setCapacity(mCount);
    }

    public RangedIntSet remove(final int... values) {
        if (values != null) {
            // Negative values are skipped quietly, because removeValue returns false for them.
            for (final int i : values) {
                removeValue(i);
            }
        }

        return this;
    }

    public boolean removeValue(final int value) {
        try {
            if (value < 0) {
                return false;
            }

            final int index = find(value);

            // The value is not stored; it matters only when it lies strictly inside a range, that
            // is when the entry at its insertion point is a range end.
            if (index < 0) {
                final int insertPos = -(index + 1);
                if (insertPos >= mCount) {
                    return false;
                }
                final int v1 = mSet[insertPos];
                if (v1 >= 0) {
                    return false;
                }
                // The value sits just below the range end. [3, -5] minus 4 leaves the two singles
                // [3, 5]. [1, -5] minus 4 pulls the end down by two to [1, -3] and inserts 5.
                if (value + 1 == Math.abs(v1)) {
                    if (insertPos > 0 && value - 1 == mSet[insertPos - 1]) {
                        mSet[insertPos] = -mSet[insertPos];
                    } else {
                        mSet[insertPos] = mSet[insertPos] + 2;
                        _insert(insertPos + 1, value + 1);
                    }
                } else {
                    // The value sits just above the start: [3, -7] minus 4 inserts 5 as a new
                    // start, [3, 5, -7]; otherwise the range splits in two, [1, -7] minus 4
                    // becoming [1, -3, 5, -7].
                    if (value - 1 == mSet[insertPos - 1]) {
                        _insert(insertPos, value + 1);
                    } else {
                        _insertGap2(insertPos);
                        mSet[insertPos] = -(value - 1);
                        mSet[insertPos + 1] = value + 1;
                    }
                }
            } else {
                final int v = mSet[index];
                // Removing a range end moves it down by one, -5 to -4; if it then equals the
                // start, the end entry goes, so [3, -4] minus 4 gives [3].
                if (v < 0) {
                    ++mSet[index];
                    if (mSet[index - 1] == Math.abs(mSet[index])) {
                        _remove(index);
                    }
                } else {
                    if (index + 1 == mCount) {
                        _remove(index);
                    } else {
                        // Removing a range start moves it up by one; if it meets the end, the end
                        // entry goes, so [3, -4] minus 3 gives [4].
                        if (mSet[index + 1] < 0) {
                            ++mSet[index];
                            if (mSet[index] == Math.abs(mSet[index + 1])) {
                                _remove(index + 1);
                            }
                        } else {
                            // A single value is simply taken out.
                            _remove(index);
                        }
                    }
                }
            }
        } finally {
            // finally also runs on the early false returns, where resetting changes nothing
            // visible.
            resetFinder();
        }

        // true means the value was stored or covered by a range and is now gone.
        return true;
    }

    private void incrementCount() {
        // These count helpers also reset the cached finder, since the finders depend on mCount.
        mCount++;
        resetFinder();
    }

    private void decrementCount() {
        mCount--;
        resetFinder();
    }

    private void setCount(final int count) {
        mCount = count;
        resetFinder();
    }

    private void _insert(final int index, final int value) {
        int[] result = mSet;

        // Grows only when every slot is in use; the branches below then copy the old entries into
        // result around index.
        if (mSet == null || mCount >= mSet.length) {
            result = ArrayUtil.grow(mSet);
        }

        if (mSet != null) {
            if (index == 0) {
                System.arraycopy(mSet, 0, result, 1, mCount);
            } else {
                if (index == mCount) {
                    if (mSet != result) {
                        System.arraycopy(mSet, 0, result, 0, mCount);
                    }
                } else {
                    if (mSet != result) {
                        System.arraycopy(mSet, 0, result, 0, index);
                    }
                    // When result is the same array, System.arraycopy shifts in place because it
                    // handles overlapping regions; inserting 5 at index 1 of [1, -7] gives [1, 5,
                    // -7].
                    System.arraycopy(mSet, index, result, index + 1, mCount - index);
                }
            }
        }
        result[index] = value;
        incrementCount();
        mSet = result;
    }

    private void _insertGap2(final int index) {
        int[] result = mSet;

        // Loops until at least three slots exist past mCount, since it exits only once mCount + 2
        // is below the length, so the two-slot gap always fits.
        while (result == null || mCount + 2 >= result.length) {
            result = ArrayUtil.grow(result);
        }

        if (mSet != null) {
            if (index == 0) {
                System.arraycopy(mSet, 0, result, 2, mCount);
            } else {
                if (index == mCount) {
                    if (mSet != result) {
                        System.arraycopy(mSet, 0, result, 0, mCount);
                    }
                } else {
                    if (mSet != result) {
                        System.arraycopy(mSet, 0, result, 0, index);
                    }
                    System.arraycopy(mSet, index, result, index + 2, mCount - index);
                }
            }
        }

        // The two gap slots keep whatever they held before; every caller writes both right after
        // this returns.
        setCount(mCount + 2);
        mSet = result;
    }

    private void _remove(final int index) {
        if (mSet != null) {
            int[] result = mSet;
            // Shrinks once at most a third of the array is in use; a null result from
            // ArrayUtil.shrink empties the set through clear.
            if (mCount <= mSet.length / 3) {
                result = ArrayUtil.shrink(mSet);
            }

            if (result != null) {
                if (index == 0) {
                    System.arraycopy(mSet, 1, result, 0, mCount - 1);
                } else {
                    if (index == mCount) {
                        if (mSet != result) {
                            System.arraycopy(mSet, 0, result, 0, mCount - 1);
                        }
                    } else {
                        if (mSet != result) {
                            System.arraycopy(mSet, 0, result, 0, index);
                        }

                        System.arraycopy(mSet, index + 1, result, index, mCount - index - 1);
                    }
                }

                decrementCount();
                mSet = result;
            } else {
                clear();
            }
        }
    }

    private void _remove(final int pos, int length) {
        // Overlong lengths are clipped to the end of the array, and the zero or negative lengths
        // that addRange can compute for adjacent positions make this a no-op.
        if (length + pos > mCount) {
            length = mCount - pos; // adapt length
        }

        if (length == 1) {
            _remove(pos);
        } else {
            if (mSet == null || length <= 0 || pos >= mCount) {
                return;
            }
            // Removing everything from the start empties the set through clear instead of copying.
            if (length >= mCount && pos == 0) {
                clear();
            } else {
                int[] result = mSet;

                if (mCount <= mSet.length / 3) {
                    result = ArrayUtil.shrink(mSet);
                }

                if (result != null) {
                    if (pos == 0) {
                        System.arraycopy(mSet, length, result, 0, mCount - length);
                    } else {
                        if (mSet != result) {
                            System.arraycopy(mSet, 0, result, 0, pos);
                        }

                        System.arraycopy(mSet, pos + length, result, pos, mCount - pos - length);
                    }
                    setCount(mCount - length);
                    mSet = result;
                } else {
                    clear();
                }
            }
        }
    }

    public String toString() {
        if (mCount == 0) {
            return "";
        }

        // Produces the text valueOf(String) reads: single values separated by commas and a range
        // end joined with '-', so [1, -8, 10] prints as 1-8,10.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mCount; i++) {
            final int value = mSet[i];

            if (i > 0) {
                if (value < 0) {
                    sb.append('-').append(Math.abs(value));
                } else {
                    sb.append(',').append(value);
                }
            } else {
                sb.append(value);
            }
        }

        return sb.toString();
    }

    private void resetFinder() {
        mFinder = null;
    }

    public RangedIntSet clone() {
        RangedIntSet result;

        try {
            result = (RangedIntSet) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw ExceptionUtil.toUnchecked(e);
        }

        // super.clone copies the finder field too, and the default finder is a method reference
        // bound to the original instance, so the copy must build its own.
        result.resetFinder();

        if (mSet != null) {
            result.mCount = mCount;
            // When an array exists it is copied, so later changes to either set don't reach
            // the other.
            result.mSet = ArrayUtil.clone(mSet);
        }

        return result;
    }

    private boolean equals(final RangedIntSet o) {
        // Compares the stored entries directly: two sets are equal only when their first mCount
        // entries match, whatever the capacity.
        if (mCount != o.mCount) {
            return false;
        }

        for (int i = 0; i < mCount; i++) {
            if (mSet[i] != o.mSet[i]) {
                return false;
            }
        }

        return true;
    }

    public int hashCode() {
        if (mSet == null || mCount == 0) {
            return 0;
        }

        // Starts from the count and mixes each used entry with factor 31; like equals it looks
        // only at the first mCount entries, so equal sets hash alike.
        int result = mCount;
        for (int i = 0; i < mCount; i++) {
            result = 31 * result + mSet[i];
        }

        return result;
    }

    public boolean equals(final Object obj) {
        return (obj instanceof RangedIntSet) && equals((RangedIntSet) obj);
    }

    public int last(final int defaultValue) {
        if (mCount == 0) {
            return defaultValue;
        }

        // The last entry may be a range end stored negated, hence the absolute value: [1, -8]
        // gives 8.
        return Math.abs(mSet[mCount - 1]);
    }

    public int first(final int defaultValue) {
        if (mCount == 0) {
            return defaultValue;
        }

        // The first entry is a single value or a range start, both stored unnegated.
        return mSet[0];
    }

    private static int absoluteIndex(final int index) {
        // Turns a find result into a position: a hit stays, -(p + 1) becomes p.
        return index < 0 ? -(index + 1) : index;
    }

    public int findGap(int value) {
        if (value < 0) {
            // Negative input starts the search at 0.
            value = 0;
        }

        if (mCount == 0) { // empty set
            return value;
        }

        // Returns the value itself when it is free, otherwise the first value past whatever covers
        // it: in [3, -7] the inputs 3, 5 and 7 all give 8.
        final int pos = find(value);
        final int index = absoluteIndex(pos);
        // past the last element there is nothing that could cover the value
        final int elValue = index < mCount ? mSet[index] : 0;

        if (pos < 0) {
            if (elValue < 0) { // value is already in a range
                return Math.abs(elValue) + 1;
            }

            return value;
        } else {
            if (elValue < 0) { // value is already in a range
                return Math.abs(elValue) + 1;
            }

            if (isRangeStart(index)) { // do we have at least one range to the right side?
                return Math.abs(mSet[index + 1]) + 1; // after range end
            } else {
                // A stored single value is followed by value + 1.
                return value + 1;
            }
        }
    }

    @Nonnull
    public RangedIntSet inverted(final int maxValue) {
        if (mCount == 0) {
            return range(0, maxValue);
        }

        final RangedIntSet result = new RangedIntSet();
        // Walks the entries and appends each run between them: [2, -4, 7] with maxValue 9 appends
        // 0..1, then 5..6, then 8..9, giving [0, -1, 5, -6, 8, -9].
        int last = 0;
        for (int i = 0; i < mCount; i++) {
            if (isRangeStart(i)) {
                result._appendRangeDiffed(last, mSet[i++]);
                last = Math.abs(mSet[i]) + 1;
            } else {
                final int f = mSet[i];
                result._appendRangeDiffed(last, f);
                last = f + 1;
            }
        }
        // With Integer.MAX_VALUE, maxValue + 1 wraps to Integer.MIN_VALUE; in _appendRangeDiffed f
        // - last then wraps back to a positive difference and -(f - 1) becomes -Integer.MAX_VALUE,
        // so the last run still ends at Integer.MAX_VALUE.
        result._appendRangeDiffed(last, maxValue + 1);

        return result;
    }

    @Nonnull
    public RangedIntSet or(@Nonnull final RangedIntSet other) {
        final RangedIntSet result = new RangedIntSet();
        // The result starts as a copy of other and then takes each single value and range of this
        // set, so neither input changes.
        if (other.mCount > 0) {
            result.mCount = other.mCount;
            result.mSet = ArrayUtil.clone(other.mSet);
        }
        for (int i = 0; i < mCount; i++) {
            if (isRangeStart(i)) {
                result.addRange(mSet[i], -mSet[i + 1]);
                i++;
            } else {
                result.addValue(mSet[i]);
            }
        }

        return result;
    }

    @Nonnull
    public RangedIntSet and(@Nonnull final RangedIntSet other) {
        // Intersection through complements: the union of both complements, inverted again, holds
        // exactly the values present in both sets.
        return other.inverted(Integer.MAX_VALUE).or(inverted(Integer.MAX_VALUE)).inverted(Integer.MAX_VALUE);
    }

    private void _appendRangeDiffed(final int last, final int f) {
        // Appends the run last through f - 1 at the end of the array: one value as a single, a
        // longer run as a start and a negated end, and an empty or negative run adds nothing.
        final int d = f - last;
        if (d > 0) {
            if (d == 1) {
                _insert(mCount, last);
            } else {
                int index = mCount;
                _insertGap2(index);
                mSet[index] = last;
                mSet[index + 1] = -(f - 1);

            }
        }
    }

    public RangedIntSet asImmutable() {
        // EMPTY itself is built through this method, so it can't be returned before it exists
        if (mCount == 0 && EMPTY != null) {
            return EMPTY;
        }

        final RangedIntSet result = new RangedIntSet() {
            public boolean addValue(final int value) {
                throw new UnsupportedOperationException("not allowed on immutable set");
            }

            public RangedIntSet add(final int... values) {
                throw new UnsupportedOperationException("not allowed on immutable set");
            }

            public void clear() {
                throw new UnsupportedOperationException("not allowed on immutable set");
            }

            public boolean removeValue(final int value) {
                throw new UnsupportedOperationException("not allowed on immutable set");
            }

            public RangedIntSet remove(final int... values) {
                throw new UnsupportedOperationException("not allowed on immutable set");
            }

            public void set(final int... values) {
                throw new UnsupportedOperationException("not allowed on immutable set");
            }

            @Override
            public RangedIntSet addRange(final int fromValue, final int toValue) {
                throw new UnsupportedOperationException("not allowed on immutable set");
            }

            @Override
            public RangedIntSet removeRange(final int fromValue, final int toValue) {
                throw new UnsupportedOperationException("not allowed on immutable set");
            }
        };
        // The entries are copied into an exact-size array; the overrides block addValue, addRange,
        // removeValue, removeRange, add, remove, set and clear, while reads work on the copy.
        result.mCount = mCount;
        if (mCount > 0) {
            result.mSet = new int[mCount];
            System.arraycopy(mSet, 0, result.mSet, 0, mCount);
        }

        return result;
    }

    @Override
    public boolean isEmpty() {
        return mCount == 0;
    }

    public void forEach(@Nonnull final IntConsumer consumer) {
        if (mCount < 1) {
            return;
        }

        int j;
        // The first entry is emitted as is; each later range end emits the values after the
        // previous entry up to the end, so [1, -3, 7] yields 1, 2, 3, 7.
        int last = mSet[0];
        consumer.accept(last);
        for (int i = 1; i < mCount; i++) {
            final int current = mSet[i];
            if (current < 0) { // a range
                for (j = last + 1; j <= -current; j++) {
                    consumer.accept(j);
                }
                last = j;
            } else { // a single value
                consumer.accept(current);
                last = current;
            }
        }

    }

    @Nonnull
    public static RangedIntSet valueOf(@Nullable final String value) {
        final RangedIntSet result = new RangedIntSet();
        if (value != null) {
            // Reads the toString form; a part that StringUtil.parseInt can't read falls back to -1
            // and is skipped rather than reported.
            for (final String v : value.split(",")) {
                final String[] r = v.split("-"); // 0-6
                if (r.length == 2) {
                    final int i = StringUtil.parseInt(r[0], -1);
                    final int j = StringUtil.parseInt(r[1], -1);
                    if (i != -1 && j != -1) {
                        result.addRange(i, j);
                    }
                } else {
                    final int i = StringUtil.parseInt(r[0], -1);
                    if (i != -1) {
                        result.addValue(i);
                    }
                }
            }
        }

        return result;
    }

    @Nonnull
    public static RangedIntSet valueOf(final int... values) {
        final RangedIntSet result = new RangedIntSet();
        if (values != null) {
            for (final int i : values) {
                result.addValue(i);
            }
        }

        return result;
    }

    @Nonnull
    public static RangedIntSet valueOf(@Nullable final int[] values, final int off, final int count) {
        final RangedIntSet result = new RangedIntSet();
        if (values != null && off >= 0 && count > 0) {
            // The loop stops at the array end even when off + count reaches past it; a negative
            // entry makes addValue throw.
            for (int i = off; i < Math.min(off + count, values.length); i++) {
                result.addValue(values[i]);
            }
        }

        return result;
    }

    @TestOnly
    public int[] toArray() {
        final IntArray result = new IntArray();
        // Expands every range into its values, so the result length is getValueCount, not the
        // entry count.
        forEach(result::add);
        result.trimToSize();

        return result.getInternalArray();
    }

    @TestOnly
    public void permute(@Nonnull final Consumer<int[]> consumer) {
        ArrayUtil.permute(toArray(), consumer);
    }

    public static RangedIntSet range(final int first, final int last) {
        // addRange swaps reversed bounds, and equal bounds give a single value.
        return new RangedIntSet().addRange(first, last);
    }

    /**
     * Reads the bits as long starting from the offset.<br>
     * If offset is 0 than the first set value is set to LSB(1), the 64th value is 1<<63
     */
    public long getBitsAsLong(final int bitOffset) {
        if (bitOffset < 0) {
            throw new IllegalArgumentException("negative is not allowed");
        }

        long result = 0;
        for (int i = 0; i < 64; i++) {
            // Bit i reflects the value bitOffset + i; a sum that overflows to a negative reads as
            // absent, because contains rejects negatives.
            if (contains(i + bitOffset)) {
                result |= 1l << i;
            }
        }

        return result;
    }

    public RangedIntSet setBitsAsLong(final int bitOffset, final long value) {
        if (bitOffset < 0) {
            throw new IllegalArgumentException("negative is not allowed");
        }

        for (int i = 0; i < 64; i++) {
            // Each of the 64 positions is either set or cleared, so values in the window that have
            // a 0 bit are removed.
            if (((value >> i) & 1) == 1) {
                addValue(i + bitOffset);
            } else {
                removeValue(i + bitOffset);
            }
        }

        return this;
    }

    public RangedIntSet setBitsAsByte(final int bitOffset, final byte value) {
        if (bitOffset < 0) {
            throw new IllegalArgumentException("negative is not allowed");
        }

        for (int i = 0; i < 8; i++) {
            // Shifting the byte sign-extends it, but only bits 0 to 7 are read, and those match
            // the byte as given.
            if (((value >> i) & 1) == 1) {
                addValue(i + bitOffset);
            } else {
                removeValue(i + bitOffset);
            }
        }

        return this;
    }

    /**
     * Reads the bits as int starting from the offset.<br>
     * If offset is 0 than the first set value is set to LSB(1), the 32th value is 1<<31
     */
    public int getBitsAsInt(final int bitOffset) {
        if (bitOffset < 0) {
            throw new IllegalArgumentException("negative is not allowed");
        }

        int result = 0;
        for (int i = 0; i < 32; i++) {
            // For [3, -5] with offset 2 the values 3, 4 and 5 set bits 1 to 3, giving 14.
            if (contains(i + bitOffset)) {
                result |= 1 << i;
            }
        }

        return result;
    }

    /**
     * Reads the bits as short starting from the offset.<br>
     * If offset is 0 than the first set value is set to LSB(1), the 16th value is 1<<15
     */
    public short getBitsAsShort(final int bitOffset) {
        if (bitOffset < 0) {
            throw new IllegalArgumentException("negative is not allowed");
        }

        short result = 0;
        for (int i = 0; i < 16; i++) {
            if (contains(i + bitOffset)) {
                // The compound assignment narrows to short, so a set bit 15 makes the result
                // negative.
                result |= 1 << i;
            }
        }

        return result;
    }

    /**
     * Reads the bits as byte starting from the offset.<br>
     * If offset is 0 than the first set value is set to LSB(1), the 8th value is 1<<7
     */
    public byte getBitsAsByte(final int bitOffset) {
        if (bitOffset < 0) {
            throw new IllegalArgumentException("negative is not allowed");
        }

        byte result = 0;
        for (int i = 0; i < 8; i++) {
            if (contains(i + bitOffset)) {
                result |= 1 << i;
            }
        }

        return result;
    }

    public byte[] toBytes() {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Writes into memory; an IOException is rethrown unchecked through ExceptionUtil.
        try {
            write(bout);
        } catch (final IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }

        return bout.toByteArray();
    }

    public void write(final OutputStream out) throws IOException {
        write((DataOutput) new DataOutputStream(out));
    }

    /**
     * Writes the element count followed by every stored element as an int.
     */
    public void write(final DataOutput dout) throws IOException {
        // The entries go out exactly as stored, range ends negated, which is the layout create
        // checks on reading.
        dout.writeInt(mCount);

        for (int i = 0; i < mCount; i++) {
            dout.writeInt(mSet[i]);
        }
    }

    /**
     * Reads a set from bytes created with {@link #toBytes()}
     */
    public static RangedIntSet create(final byte[] bytes) throws IOException {
        return create(new ByteArrayInputStream(bytes));
    }

    @Nonnull
    public static RangedIntSet create(final DataInput din) throws IOException {
        final RangedIntSet result = new RangedIntSet();
        final int count = din.readInt();

        if (count < 0) {
            throw new IOException("Invalid element count " + count);
        }

        if (count > 0) {
            // the array grows with the elements actually read instead of trusting the announced count
            int[] set = null;
            // previous holds the absolute value of the last entry read; starting at -1 lets a
            // first entry of 0 pass the ascending check.
            int previous = -1;
            for (int i = 0; i < count; i++) {
                while (set == null || i >= set.length) {
                    // ArrayUtil.grow copies nothing, so the values read so far are copied over.
                    final int[] read = set;
                    set = ArrayUtil.grow(set);
                    if (read != null) System.arraycopy(read, 0, set, 0, i);
                }
                final int value = din.readInt();
                if (!isValidElement(i, set, value, previous)) {
                    throw new IOException("Invalid element " + value + " at index " + i);
                }
                set[i] = value;
                previous = Math.abs(value);
            }
            // The array may keep spare slots past count; only mCount marks the used part.
            result.mSet = set;
            result.mCount = count;
        }

        return result;
    }

    /**
     * Whether value may follow the elements already read: values ascend and a range end follows a single value.
     */
    private static boolean isValidElement(final int index, final int[] set, final int value, final int previous) {
        if (value >= 0) {
            return value > previous;
        }

        // A range end must not be Integer.MIN_VALUE, whose negation overflows, must not come
        // first, must follow a non-negative entry so two ends never sit side by side, and must lie
        // above that entry, so -3 after 3 is rejected.
        return value != Integer.MIN_VALUE && index > 0 && set[index - 1] >= 0 && -value > previous;
    }

    @Nonnull
    public RangedIntSet remove(@Nullable final RangedIntSet other) {
        // Returns a new set and leaves this one as it is, unlike removeRange; with null it returns
        // a copy.
        return other != null ? and(other.inverted(Integer.MAX_VALUE)) : this.clone();
    }

    public boolean containsAll(@Nullable final RangedIntSet other) {
        if (other == null) {
            return false;
        }

        // other is covered when none of its values fall into this set's complement; the equals
        // check skips that work for identical entries.
        return equals(other) || inverted(Integer.MAX_VALUE).and(other).isEmpty();
    }

    public boolean containsAny(@Nullable final RangedIntSet other) {
        if (other == null) {
            return false;
        }

        // Taking other's values out of this set lowers the value count exactly when the two sets
        // share a value.
        final int count = getValueCount();

        return and(other.inverted(Integer.MAX_VALUE)).getValueCount() != count;
    }

    public int getValueCount() {
        int result = 0;

        for (int i = 0; i < mCount; i++) {
            if (isRangeStart(i)) {
                // A range adds end - start + 1 and a single value adds 1, so [1, -8, 10] counts 9.
                result += -mSet[i + 1] - mSet[i] + 1;
                i++;
            } else {
                result++;
            }
        }

        return result;
    }

    interface Finder {
        /**
         * Same contract as findBinary: the index of the entry whose absolute value equals value,
         * or -(insertion point + 1).
         */
        int find(int value);
    }

}
