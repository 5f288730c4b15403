/*
 * Declares OLAP commands keyed by strings or bytes, together with the argument objects they take.
 * FilterOpArg and DimensionOpArg are binary expression trees: each node joins a left and a right
 * side with an operator. A side is a key name, a nested node or, for filters only, a numeric
 * literal. Their toString methods recurse into child nodes and render the tree as an infix string,
 * with nested nodes in parentheses. OlapcountArg holds a factor key and length, a calculation name
 * and a result count, plus filter fields that only its eight-argument constructor marks as active.
 */
package redis.clients.jedis;

import java.util.HashMap;
import java.util.List;

public interface OlapCommands {

	String test(String key, String value);

	String olapappend(byte[] key, byte[] value);

	String olapselect(String areakey,
			DimensionOpArg match, FilterOpArg filter, HashMap<String,Integer> lens);

	List<List<Long>> olapcount(String areakey, OlapcountArg... op);

	/**
	 * A node of a filter expression; a node with only one side set and no operator acts as a leaf,
	 * which is what the one-argument constructors build.
	 */
	public static class FilterOpArg {

		/**
		 * Each side has three slots (key name, nested node, literal), and toString reads them in
		 * that order, so when a side has more than one set, only the first non-null one is
		 * rendered.
		 */
		private String op1KeyName;
		private FilterOpArg op1;
		private Double op1Val;
		private String op2KeyName;
		private FilterOpArg op2;
		private Double op2Val;
		/**
		 * The no-argument and one-argument constructors leave this null, and toString then prints
		 * no operator symbol; for example, new FilterOpArg("price") renders as [price].
		 */
		private FilterOpType op;

		public static enum FilterOpType {
			AND, OR,
			GreaterThan, GreaterThanOrEqualTo, EqualTo, LessThan,
			LessThanOrEqualTo
		}



		public FilterOpArg() {
		}

		public FilterOpArg(Double op1Val) {
			this.op1Val = op1Val;
		}

		public FilterOpArg(String op1KeyName) {
			this.op1KeyName = op1KeyName;
		}

		public FilterOpArg(String op1KeyName, String op2KeyName,
				FilterOpType op) {
			super();
			this.op1KeyName = op1KeyName;
			this.op2KeyName = op2KeyName;
			this.op = op;
		}

		public FilterOpArg(FilterOpArg op1, String op2KeyName,
				FilterOpType op) {
			super();
			this.op1 = op1;
			this.op2KeyName = op2KeyName;
			this.op = op;
		}

		public FilterOpArg(String op1KeyName, FilterOpArg op2,
				FilterOpType op) {
			super();
			this.op1KeyName = op1KeyName;
			this.op2 = op2;
			this.op = op;
		}

		public FilterOpArg(FilterOpArg op1, FilterOpArg op2,
				FilterOpType op) {
			super();
			this.op1 = op1;
			this.op2 = op2;
			this.op = op;
		}

		public FilterOpArg(Double opVal1, String op2KeyName,
				FilterOpType op) {
			this.op1Val = opVal1;
			this.op2KeyName = op2KeyName;
			this.op = op;
		}

		public FilterOpArg(Double opVal1, FilterOpArg op2,
				FilterOpType op) {
			this.op1Val = opVal1;
			this.op2 = op2;
			this.op = op;
		}

		public FilterOpArg(String op1KeyName, Double op2Val,
				FilterOpType op) {
			this.op1KeyName = op1KeyName;
			this.op2Val = op2Val;
			this.op = op;
		}

		public FilterOpArg(FilterOpArg op1, Double op2Val,
				FilterOpType op) {
			this.op1 = op1;
			this.op2Val = op2Val;
			this.op = op;
		}

		public String getOp1KeyName() {
			return op1KeyName;
		}

		public FilterOpArg getOp1() {
			return op1;
		}

		public Double getOp1Val() {
			return op1Val;
		}

		public String getOp2KeyName() {
			return op2KeyName;
		}

		public FilterOpArg getOp2() {
			return op2;
		}

		public Double getOp2Val() {
			return op2Val;
		}

		public FilterOpType getOp() {
			return op;
		}

		public void setOp1KeyName(String op1KeyName) {
			this.op1KeyName = op1KeyName;
		}

		public void setOp1(FilterOpArg op1) {
			this.op1 = op1;
		}

		public void setOp1Val(Double op1Val) {
			this.op1Val = op1Val;
		}

		public void setOp2KeyName(String op2KeyName) {
			this.op2KeyName = op2KeyName;
		}

		public void setOp2(FilterOpArg op2) {
			this.op2 = op2;
		}

		public void setOp2Val(Double op2Val) {
			this.op2Val = op2Val;
		}

		public void setOp(FilterOpType op) {
			this.op = op;
		}

		@Override
		public String toString() {
			// Traced for new FilterOpArg("price", 10.0, FilterOpType.GreaterThan): op1KeyName
			// gives [price], op gives >, and op2Val gives 10.000000, so the result is
			// [price]>10.000000.
			String result = "";
			if (op1KeyName != null) {
				result += ("["+op1KeyName+"]");
			}
			else if (op1 != null) {
				result += ("("+op1.toString()+")");
			}
			else if (op1Val != null) {
				// %f prints six decimal places in the default locale, so 2.5 becomes 2.500000, and
				// the decimal separator depends on that locale.
				result += (String.format("%f", op1Val));
			}
			// after op1
			if (op != null) {
				// Each of the seven FilterOpType constants maps to one symbol; a constant without
				// a branch here would print nothing between the two sides.
				if (op == FilterOpType.AND) {
					result += ("&");
				}
				else if (op == FilterOpType.OR) {
					result += ("|");
				}
				else if (op == FilterOpType.EqualTo) {
					result += ("=");
				}
				else if (op == FilterOpType.GreaterThan) {
					result += (">");
				}
				else if (op == FilterOpType.GreaterThanOrEqualTo) {
					result += (">=");
				}
				else if (op == FilterOpType.LessThan) {
					result += ("<");
				}
				else if (op == FilterOpType.LessThanOrEqualTo) {
					result += ("<=");
				}
			}
			// after op
			if (op2KeyName != null) {
				// The second key name is appended as it is, without the square brackets used for
				// op1KeyName; new FilterOpArg("a", "b", FilterOpType.EqualTo) renders as [a]=b.
				result += (op2KeyName);
			}
			else if (op2 != null) {
				result += ("("+op2.toString()+")");
			}
			else if (op2Val != null) {
				result += (String.format("%f", op2Val));
			}
			return result;
		}

	}

	/**
	 * A node of a dimension set expression; both constructors take an operator and a right-hand
	 * node, and the left side is either a key name or another node.
	 */
	public static class DimensionOpArg {

		private String keyName;
		private DimensionOpArg k1;
		private DimensionOpType op;
		private DimensionOpArg k2;

		public static enum DimensionOpType {
			INTER, UNION;
		}

		/**
		 * The key name is the left side here, and k1 stays null.
		 */
		public DimensionOpArg(String keyName, DimensionOpType op,
				DimensionOpArg with) {
			super();
			this.keyName = keyName;
			this.op = op;
			this.k2 = with;
		}

		public DimensionOpArg(DimensionOpArg k1, DimensionOpType op, DimensionOpArg k2) {
			super();
			this.k1 = k1;
			this.op = op;
			this.k2 = k2;
		}

		public String getKeyName() {
			return keyName;
		}

		public DimensionOpArg getK1() {
			return k1;
		}

		public DimensionOpType getOp() {
			return op;
		}

		public DimensionOpArg getK2() {
			return k2;
		}


		public String toString() {
			// Unlike FilterOpArg, the key name and k1 are checked separately, and the operator and
			// right side are written only when both op and k2 are non-null. Traced: new
			// DimensionOpArg("a", UNION, null) renders [a] because k2 is null; wrapping it as new
			// DimensionOpArg("city", INTER, inner) then renders [city]&([a]).
			String ret = "";
			if (keyName != null) {
				ret += "[";
				ret += keyName;
				ret += "]";
			}
			if (k1 != null) {
				ret += "(";
				ret += k1.toString();
				ret += ")";
			}
			if (k2 != null && op != null) {
				if (op == DimensionOpType.INTER) {
					ret += "&";
				}
				else {
					// Any op other than INTER, that is UNION, prints |.
					ret += "|";
				}
				ret += "(";
				ret += k2.toString();
				ret += ")";
			}

			return ret;
		}

	}

	/**
	 * Holds one count specification for olapcount; its fields are only stored and read back, with
	 * no validation.
	 */
	public static class OlapcountArg {
		public static enum CountFilterOpType {
			GreaterThan, GreaterThanOrEqualTo, EqualTo, LessThan,
			LessThanOrEqualTo
		}

		/**
		 * Ready-made values for calculateName; nothing in this class checks calculateName against
		 * them, so any string is accepted.
		 */
		public static String SUM = "SUM";
		public static String GET = "GET";
		public static String TOP = "TOP";
		public static String BOTTOM = "BOTTOM";
		public static String LIMIT = "LIMIT";
		public static String COUNT = "COUNT";

		private String factorKey;
		private int factorLen;
		private String calculateName;
		private int returnNumber;
		/**
		 * True only when the object is built by the eight-argument constructor or set later. The
		 * four-argument constructor leaves filterKey and filterOp null and filterLen and
		 * filterThreshold at zero, and the setters change doFilter without touching those fields.
		 */
		private boolean doFilter;
		private String filterKey;
		private int filterLen;
		private CountFilterOpType filterOp;
		private double filterThreshold;

		public OlapcountArg(String factorKey, int factorLen,
							String calculateName, int returnNumber) {
			this.factorKey = factorKey;
			this.factorLen = factorLen;
			this.calculateName = calculateName;
			this.returnNumber = returnNumber;
			doFilter = false;
		}

		public OlapcountArg(String factorKey, int factorLen,
							String calculateName, int returnNumber,
							String filterKey, int filterLen,
							CountFilterOpType filterOp, double filterThreshold) {
			this.doFilter = true;
			this.factorKey = factorKey;
			this.factorLen = factorLen;
			this.calculateName = calculateName;
			this.returnNumber = returnNumber;
			this.filterKey = filterKey;
			this.filterLen = filterLen;
			this.filterOp = filterOp;
			this.filterThreshold = filterThreshold;
		}

		@Override
		public String toString() {
			// Lists every field whether or not doFilter is set, so an unfiltered request ends with
			// filterKey:null;filterLen:0;filterOp:null;filterThreshold:0.0;}.
			return new StringBuilder()
					.append("{factorKey:").append(factorKey).append(";")
					.append("factorLen:").append(factorLen).append(";")
					.append("calculateName:").append(calculateName).append(";")
					.append("returnNumber:").append(returnNumber).append(";")
					.append("doFilter:").append(doFilter).append(";")
					.append("filterKey:").append(filterKey).append(";")
					.append("filterLen:").append(filterLen).append(";")
					.append("filterOp:").append(filterOp).append(";")
					.append("filterThreshold:").append(filterThreshold).append(";")
					.append("}")
					.toString();
		}

		public String getFactorKey() {
			return factorKey;
		}

		public void setFactorKey(String factorKey) {
			this.factorKey = factorKey;
		}

		public int getFactorLen() {
			return factorLen;
		}

		public void setFactorLen(int factorLen) {
			this.factorLen = factorLen;
		}

		public String getCalculateName() {
			return calculateName;
		}

		public void setCalculateName(String calculateName) {
			this.calculateName = calculateName;
		}

		public int getReturnNumber() {
			return returnNumber;
		}

		public void setReturnNumber(int returnNumber) {
			this.returnNumber = returnNumber;
		}

		public boolean isDoFilter() {
			return doFilter;
		}

		public void setDoFilter(boolean doFilter) {
			this.doFilter = doFilter;
		}

		public String getFilterKey() {
			return filterKey;
		}

		public void setFilterKey(String filterKey) {
			this.filterKey = filterKey;
		}

		public int getFilterLen() {
			return filterLen;
		}

		public void setFilterLen(int filterLen) {
			this.filterLen = filterLen;
		}

		public CountFilterOpType getFilterOp() {
			return filterOp;
		}

		public void setFilterOp(CountFilterOpType filterOp) {
			this.filterOp = filterOp;
		}

		public double getFilterThreshold() {
			return filterThreshold;
		}

		public void setFilterThreshold(double filterThreshold) {
			this.filterThreshold = filterThreshold;
		}

	}
}
