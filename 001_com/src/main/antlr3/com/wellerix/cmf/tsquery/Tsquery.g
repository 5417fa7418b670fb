/*
 * The tsquery language: time-series queries ("select m where roleType = DATANODE"), work item
 * filters ("query_duration > 5s") and alarms ("IF (select ...) DO health:red").
 * The parser builds the query model directly. It stops at the first syntax error.
 */
grammar Tsquery;

options {
  language = Java;
}

@header {
package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.time.DayPredicate;
import com.wellerix.cmf.tsquery.time.HourPredicate;
import com.wellerix.cmf.tsquery.time.TimePredicate;
import com.google.common.collect.Lists;

import java.util.List;
}

@lexer::header {
package com.wellerix.cmf.tsquery;
}

@members {
  // No single-token insertion or deletion: a mismatch is reported as it is.
  @Override
  protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
      throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
  }

  @Override
  public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow)
      throws RecognitionException {
    throw e;
  }

  /** The text as written from the given token to the last one matched, spaces included. */
  private String textFrom(Token start) {
    return input.toString(start, input.LT(-1));
  }

  private static String unquote(String s) {
    return s.substring(1, s.length() - 1);
  }
}

@lexer::members {
  @Override
  public void reportError(RecognitionException e) {
    throw QueryException.newInvalidSyntax(getErrorMessage(e, getTokenNames()));
  }
}

@rulecatch {
  catch (RecognitionException re) {
    throw re;
  }
}

// ---------------------------------------------------------------- entry rules

queries returns [List<TimeSeriesQuery> value]
@init { $value = Lists.newArrayList(); }
  : s=statement { $value.add($s.value); } (SEMI (s=statement { $value.add($s.value); })?)* EOF
  | EOF
  ;

filterOnly returns [Filter value]
  : f=filterExpr EOF { $value = $f.value; }
  ;

alarm returns [Alarm value]
@init { List<String> actions = Lists.newArrayList(); }
  : IF LPAREN c=alarmBody RPAREN DO a=action { actions.add($a.value); }
    (COMMA a=action { actions.add($a.value); })* EOF
    { $value = new Alarm($c.value, actions); }
  ;

// ---------------------------------------------------------------- statements

statement returns [TimeSeriesQuery value]
@init {
  Token start = input.LT(1);
  List<RootMetricExpression> metrics = Lists.newArrayList();
  QuerySpec.TsqueryTable table = QuerySpec.TsqueryTable.ENTITY_DATA;
  String tableName = null;
  Filter filter = null;
  TimePredicate time = null;
  HourPredicate hour = null;
  DayPredicate day = null;
  Token tailStart = null;
}
  : SELECT (STAR | l=selectList { metrics = $l.value; })
    { tailStart = input.LT(1); }
    (FROM t=word { tableName = $t.text; })?
    (WHERE f=filterExpr { filter = $f.value; })?
    (tp=timePredicate { time = $tp.value; })?
    (hp=hourPredicate { hour = $hp.value; })?
    (dp=dayPredicate { day = $dp.value; })?
    {
      $value = new TimeSeriesQuery(textFrom(start), textFrom(tailStart),
          new QuerySpec(metrics, tableName, filter, time, hour, day));
    }
  ;

selectList returns [List<RootMetricExpression> value]
@init { $value = Lists.newArrayList(); }
  : i=selectItem { $value.add($i.value); } (COMMA i=selectItem { $value.add($i.value); })*
  ;

selectItem returns [RootMetricExpression value]
@init { String alias = null; }
  : e=expr (AS a=aliasName { alias = $a.value; })?
    { $value = new RootMetricExpression($e.value, alias); }
  ;

aliasName returns [String value]
  : w=word { $value = $w.text; }
  | s=STRING { $value = unquote($s.text); }
  ;

// ---------------------------------------------------------------- metric expressions

expr returns [Metric value]
@init {
  Token start = input.LT(1);
  List<Metric> operands = Lists.newArrayList();
  List<CompositeMetric.ArithmeticOperation> ops = Lists.newArrayList();
}
  : t=term { operands.add($t.value); }
    ( ( PLUS { ops.add(CompositeMetric.ArithmeticOperation.PLUS); }
      | MINUS { ops.add(CompositeMetric.ArithmeticOperation.MINUS); } )
      t=term { operands.add($t.value); } )*
    { $value = CompositeMetric.of(operands, ops, textFrom(start)); }
  ;

term returns [Metric value]
@init {
  Token start = input.LT(1);
  List<Metric> operands = Lists.newArrayList();
  List<CompositeMetric.ArithmeticOperation> ops = Lists.newArrayList();
}
  : f=factor { operands.add($f.value); }
    ( ( STAR { ops.add(CompositeMetric.ArithmeticOperation.MULTI); }
      | DIV { ops.add(CompositeMetric.ArithmeticOperation.DIV); } )
      f=factor { operands.add($f.value); } )*
    { $value = CompositeMetric.of(operands, ops, textFrom(start)); }
  ;

factor returns [Metric value]
@init { Token start = input.LT(1); }
  : MINUS f=factor { $value = CompositeMetric.negate($f.value, textFrom(start)); }
  | p=primary { $value = $p.value; }
  ;

primary returns [Metric value]
@init { Token start = input.LT(1); }
  : n=NUMBER { $value = new ScalarMetric($n.text); }
  | fc=functionCall { $value = $fc.value; }
  | w=word { $value = new MetricAtom($w.text); }
  | LPAREN e=expr RPAREN { $value = CompositeMetric.parenthesized($e.value, textFrom(start)); }
  ;

functionCall returns [Metric value]
@init {
  Token start = input.LT(1);
  List<Metric> args = Lists.newArrayList();
}
  : name=word LPAREN (a=expr { args.add($a.value); } (COMMA a=expr { args.add($a.value); })*)? RPAREN
    { $value = FunctionMetric.newFunctionMetric(args, textFrom(start), $name.text); }
  ;

// ---------------------------------------------------------------- filters

filterExpr returns [Filter value]
@init {
  Token start = input.LT(1);
  List<Filter> children = Lists.newArrayList();
}
  : a=filterAnd { children.add($a.value); } (OR a=filterAnd { children.add($a.value); })*
    { $value = children.size() == 1 ? children.get(0)
          : new FilterOperator(children, Filter.FilterType.OR, textFrom(start)); }
  ;

filterAnd returns [Filter value]
@init {
  Token start = input.LT(1);
  List<Filter> children = Lists.newArrayList();
}
  : a=filterAtom { children.add($a.value); } (AND a=filterAtom { children.add($a.value); })*
    { $value = children.size() == 1 ? children.get(0)
          : new FilterOperator(children, Filter.FilterType.AND, textFrom(start)); }
  ;

filterAtom returns [Filter value]
@init { Token start = input.LT(1); }
  : LPAREN f=filterExpr RPAREN { $value = $f.value; }
  | m=functionCall c=comparator v=filterValue
    { $value = new NonEntityFilter($m.value, $c.value, $v.value, textFrom(start)); }
  | p=word c=comparator v=filterValue
    { $value = new FilterEntityAttribute($p.text, $v.value, $c.value, $v.number, false); }
  | p=word IS { boolean isNull = true; } (NOT { isNull = false; })? NULL
    { $value = new IsNullFilter($p.text, isNull, textFrom(start)); }
  ;

comparator returns [Comparator value]
  : EQ { $value = Comparator.EQUAL; }
  | NEQ { $value = Comparator.NOT_EQUAL; }
  | LT { $value = Comparator.LESS; }
  | LTE { $value = Comparator.LESS_EQUAL; }
  | GT { $value = Comparator.GREATER; }
  | GTE { $value = Comparator.GREATER_EQUAL; }
  | RLIKE { $value = Comparator.RLIKE; }
  ;

filterValue returns [String value, boolean number]
@init { Token start = input.LT(1); }
  : w=word { $value = $w.text; }
  | s=STRING { $value = unquote($s.text); }
  | MINUS? NUMBER { $value = textFrom(start).replace(" ", ""); $number = true; }
  ;

// ---------------------------------------------------------------- time, hour and day

timePredicate returns [TimePredicate value]
@init { String start = null; String end = null; String duration = null; }
  : ( STARTING AT s=timeValue { start = $s.value; } (ENDING AT e=timeValue { end = $e.value; })?
      (DURATION d=timeValue { duration = $d.value; })?
    | ENDING AT e=timeValue { end = $e.value; } (DURATION d=timeValue { duration = $d.value; })?
    | DURATION d=timeValue { duration = $d.value; }
    )
    { $value = new TimePredicate(start, end, duration); }
  ;

timeValue returns [String value]
  : n=NUMBER { $value = $n.text; }
  | s=STRING { $value = unquote($s.text); }
  | v=VARIABLE { $value = $v.text; }
  ;

hourPredicate returns [HourPredicate value]
  : HOUR IN LBRACK s=signedInt COLON e=signedInt RBRACK
    { $value = new HourPredicate($s.value, $e.value); }
  ;

dayPredicate returns [DayPredicate value]
@init { List<Integer> days = Lists.newArrayList(); }
  : DAY IN LPAREN d=signedInt { days.add($d.value); } (COMMA d=signedInt { days.add($d.value); })* RPAREN
    { $value = new DayPredicate(days); }
  ;

signedInt returns [int value]
@init { Token start = input.LT(1); }
  : MINUS? NUMBER { $value = Integer.parseInt(textFrom(start).replace(" ", "")); }
  ;

// ---------------------------------------------------------------- alarms

alarmCondition returns [AlarmCondition value]
@init { List<AlarmCondition> children = Lists.newArrayList(); }
  : a=alarmAnd { children.add($a.value); } (OR a=alarmAnd { children.add($a.value); })*
    { $value = children.size() == 1 ? children.get(0) : new AlarmConditionExpr(children, false); }
  ;

alarmAnd returns [AlarmCondition value]
@init { List<AlarmCondition> children = Lists.newArrayList(); }
  : a=alarmAtom { children.add($a.value); } (AND a=alarmAtom { children.add($a.value); })*
    { $value = children.size() == 1 ? children.get(0) : new AlarmConditionExpr(children, true); }
  ;

// A query stands alone or in parentheses; conditions combine parenthesized parts.
alarmBody returns [AlarmCondition value]
  : s=statement { $value = new AlarmConditionLeaf($s.value.getTsquery()); }
  | c=alarmCondition { $value = $c.value; }
  ;

alarmAtom returns [AlarmCondition value]
  : LPAREN b=alarmBody RPAREN { $value = $b.value; }
  ;

action returns [String value]
  : w=word { $value = $w.text; }
  ;

word
  : IDENT
  ;

// ---------------------------------------------------------------- lexer

SELECT   : S E L E C T ;
FROM     : F R O M ;
WHERE    : W H E R E ;
AND      : A N D ;
OR       : O R ;
AS       : A S ;
RLIKE    : R L I K E ;
IS       : I S ;
NOT      : N O T ;
NULL     : N U L L ;
STARTING : S T A R T I N G ;
ENDING   : E N D I N G ;
AT       : A T ;
DURATION : D U R A T I O N ;
HOUR     : H O U R ;
DAY      : D A Y ;
IN       : I N ;
IF       : I F ;
DO       : D O ;

SEMI   : ';' ;
COMMA  : ',' ;
COLON  : ':' ;
LPAREN : '(' ;
RPAREN : ')' ;
LBRACK : '[' ;
RBRACK : ']' ;
STAR   : '*' ;
DIV    : '/' ;
PLUS   : '+' ;
MINUS  : '-' ;
EQ     : '=' | '==' ;
NEQ    : '!=' | '<>' ;
LTE    : '<=' ;
LT     : '<' ;
GTE    : '>=' ;
GT     : '>' ;

// A number may carry a unit (5s, 1KB, 10Bps).
NUMBER : DIGIT+ ('.' DIGIT+)? LETTER* ;

// Metric, attribute and value names: counter:a.b.C, hdfs-1:ns1, root.default.
IDENT  : (LETTER | '_') (LETTER | DIGIT | '_' | '-' | ':' | '.')* ;

VARIABLE : '$' (LETTER | DIGIT | '_')+ ;

STRING : '"' (~'"')* '"'
       | '\'' (~'\'')* '\''
       ;

WS : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

fragment DIGIT  : '0'..'9' ;
fragment LETTER : 'a'..'z' | 'A'..'Z' ;

fragment A : 'a' | 'A' ;
fragment C : 'c' | 'C' ;
fragment D : 'd' | 'D' ;
fragment E : 'e' | 'E' ;
fragment F : 'f' | 'F' ;
fragment G : 'g' | 'G' ;
fragment H : 'h' | 'H' ;
fragment I : 'i' | 'I' ;
fragment K : 'k' | 'K' ;
fragment L : 'l' | 'L' ;
fragment M : 'm' | 'M' ;
fragment N : 'n' | 'N' ;
fragment O : 'o' | 'O' ;
fragment R : 'r' | 'R' ;
fragment S : 's' | 'S' ;
fragment T : 't' | 'T' ;
fragment U : 'u' | 'U' ;
fragment W : 'w' | 'W' ;
fragment Y : 'y' | 'Y' ;
