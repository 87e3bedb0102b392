package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Stand-in for the framework's Criteria, written for this project from its callers.
 * Comparators: 0 equal, 1 not equal, 2 like ('*' is the wildcard), 8 in, 9 not in, 11 ends with.
 * A Criteria is used both in SQL (see the SQL generator) and on rows in memory ({@link #matches(Row)}).
 */
public class Criteria {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE = 2;
    public static final int IN = 8;
    public static final int NOT_IN = 9;
    public static final int ENDS_WITH = 11;

    private Column column;
    private Object value;
    private int comparator;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, Criteria right, String operator) {
        this.leftCriteria = left;
        this.rightCriteria = right;
        this.operator = operator;
    }

    public Criteria and(Criteria c) {
        return new Criteria(this, c, "AND");
    }

    public Criteria or(Criteria c) {
        return new Criteria(this, c, "OR");
    }

    /** The column compared, null for an and / or of two criteria. */
    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    public String getOperator() {
        return operator;
    }

    public boolean matches(Row row) {
        if (column == null) {
            return operator.equals("AND") ? leftCriteria.matches(row) && rightCriteria.matches(row)
                : leftCriteria.matches(row) || rightCriteria.matches(row);
        }
        Object v = row.get(column.getColumnName());
        switch (comparator) {
            case EQUAL:
                return value == null ? v == null : sameValue(v, value);
            case NOT_EQUAL:
                return value == null ? v != null : !sameValue(v, value);
            case LIKE:
                return v != null && Pattern.matches(Pattern.quote(value.toString()).replace("*", "\\E.*\\Q"), v.toString());
            case IN:
            case NOT_IN:
                boolean in = false;
                for (Object o : values()) {
                    in = in || sameValue(v, o);
                }
                return in == (comparator == IN);
            case ENDS_WITH:
                return v != null && v.toString().endsWith(value.toString());
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    /** The values of an in / not in criteria. */
    public Object[] values() {
        return value instanceof Object[] ? (Object[]) value : new Object[] {value};
    }

    /** Equality of two column values: numbers by their value, generated unique values by the number. */
    public static boolean sameValue(Object a, Object b) {
        a = Row.value(a);
        b = Row.value(b);
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.equals(b);
    }

    public String toString() {
        if (column == null) {
            return "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        }
        return column + " " + comparator + " " + (value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
    }
}
