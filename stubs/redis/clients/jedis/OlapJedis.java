package redis.clients.jedis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.OlapCommands.DimensionOpArg.DimensionOpType;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.util.SafeEncoder;

/**
 * STAND-IN, not the real thing. The project was written against an OLAP-enabled Jedis build and an
 * OLAP-enabled Redis server (commands OLAPAPPEND, OLAPSELECT, OLAPCOUNT); neither can be had. This
 * class computes those commands on a stock Redis with standard commands on this connection:
 * - a column key is a string of fixed-width records, record i = bytes [i*len, (i+1)*len), a
 *   big-endian signed integer (len given by the caller);
 * - a dimension key is a set of record numbers;
 * - OLAPSELECT stores the kept record numbers at the area key as a list, in ascending order;
 * - OLAPCOUNT reads the record numbers listed at the area key.
 * It adds no state and overrides nothing of Jedis, so it is used like a plain Jedis.
 */
public class OlapJedis extends Jedis implements OlapCommands {

	public OlapJedis(String host, int port, int timeout) {
		super(host, port, timeout);
	}

	@Override
	public String test(String key, String value) { return set(key, value); }

	@Override
	public String olapappend(byte[] key, byte[] value) {
		return String.valueOf(append(key, value));
	}

	@Override
	public String olapselect(String areakey, DimensionOpArg match, FilterOpArg filter,
			HashMap<String, Integer> lens) {
		Map<String, byte[]> columns = new HashMap<String, byte[]>();
		TreeSet<Long> kept = new TreeSet<Long>();
		for (String r : records(match)) {
			long rec = Long.parseLong(r);
			if (filter == null || eval(filter, rec, lens, columns) != 0)
				kept.add(rec);
		}
		del(areakey);
		for (Long rec : kept)
			rpush(areakey, rec.toString());
		return "OK";
	}

	@Override
	public List<List<Long>> olapcount(String areakey, OlapcountArg... op) {
		List<String> recs = lrange(areakey, 0, -1);
		Map<String, byte[]> columns = new HashMap<String, byte[]>();
		List<List<Long>> result = new ArrayList<List<Long>>();
		for (OlapcountArg a : op) {
			List<Long> vals = new ArrayList<Long>();
			for (String r : recs) {
				long rec = Long.parseLong(r);
				if (!a.isDoFilter() || compare(a.getFilterOp().name(),
						value(a.getFilterKey(), a.getFilterLen(), rec, columns), a.getFilterThreshold()))
					vals.add(value(a.getFactorKey(), a.getFactorLen(), rec, columns));
			}
			String calc = a.getCalculateName();
			int n = Math.min(Math.max(a.getReturnNumber(), 0), vals.size());
			if (OlapcountArg.SUM.equals(calc)) {
				long sum = 0;
				for (long v : vals)
					sum += v;
				result.add(new ArrayList<Long>(Collections.singletonList(sum)));
			} else if (OlapcountArg.COUNT.equals(calc)) {
				result.add(new ArrayList<Long>(Collections.singletonList((long) vals.size())));
			} else if (OlapcountArg.GET.equals(calc) || OlapcountArg.LIMIT.equals(calc)) {
				result.add(new ArrayList<Long>(vals.subList(0, n)));
			} else if (OlapcountArg.TOP.equals(calc)) {
				Collections.sort(vals, Collections.reverseOrder());
				result.add(new ArrayList<Long>(vals.subList(0, n)));
			} else if (OlapcountArg.BOTTOM.equals(calc)) {
				Collections.sort(vals);
				result.add(new ArrayList<Long>(vals.subList(0, n)));
			} else {
				throw new JedisDataException("ERR unknown calculate name " + calc);
			}
		}
		return result;
	}

	/** Record numbers (as text) that a dimension expression selects. */
	private Set<String> records(DimensionOpArg d) {
		if (d == null)
			return new HashSet<String>();
		Set<String> left = d.getKeyName() != null ? new HashSet<String>(smembers(d.getKeyName()))
				: records(d.getK1());
		if (d.getOp() == null || d.getK2() == null)
			return left;
		if (d.getOp() == DimensionOpType.INTER)
			left.retainAll(records(d.getK2()));
		else
			left.addAll(records(d.getK2()));
		return left;
	}

	/** Value of a filter for one record; a comparison or AND / OR gives 1 or 0. */
	private double eval(FilterOpArg f, long rec, Map<String, Integer> lens, Map<String, byte[]> columns) {
		double a = operand(f.getOp1KeyName(), f.getOp1(), f.getOp1Val(), rec, lens, columns);
		if (f.getOp() == null)
			return a;
		double b = operand(f.getOp2KeyName(), f.getOp2(), f.getOp2Val(), rec, lens, columns);
		switch (f.getOp()) {
		case AND:
			return a != 0 && b != 0 ? 1 : 0;
		case OR:
			return a != 0 || b != 0 ? 1 : 0;
		default:
			return compare(f.getOp().name(), a, b) ? 1 : 0;
		}
	}

	private double operand(String key, FilterOpArg nested, Double val, long rec,
			Map<String, Integer> lens, Map<String, byte[]> columns) {
		if (key != null) {
			Integer len = lens == null ? null : lens.get(key);
			if (len == null)
				throw new JedisDataException("ERR no field length for " + key);
			return value(key, len, rec, columns);
		}
		if (nested != null)
			return eval(nested, rec, lens, columns);
		if (val != null)
			return val;
		throw new JedisDataException("ERR filter operand missing");
	}

	private static boolean compare(String op, double a, double b) {
		if (op.equals("GreaterThan")) return a > b;
		if (op.equals("GreaterThanOrEqualTo")) return a >= b;
		if (op.equals("EqualTo")) return a == b;
		if (op.equals("LessThan")) return a < b;
		if (op.equals("LessThanOrEqualTo")) return a <= b;
		throw new JedisDataException("ERR unknown comparison " + op);
	}

	/** Record rec of a column key: a big-endian signed integer of len bytes. */
	private long value(String key, int len, long rec, Map<String, byte[]> columns) {
		byte[] col = columns.get(key);
		if (col == null) {
			col = get(SafeEncoder.encode(key));
			columns.put(key, col == null ? new byte[0] : col);
			col = columns.get(key);
		}
		if (len < 1 || len > 8 || rec < 0 || (rec + 1) * len > col.length)
			throw new JedisDataException("ERR record " + rec + " of width " + len + " not in " + key);
		int off = (int) (rec * len);
		long v = col[off];
		for (int i = 1; i < len; i++)
			v = (v << 8) | (col[off + i] & 0xff);
		return v;
	}
}
