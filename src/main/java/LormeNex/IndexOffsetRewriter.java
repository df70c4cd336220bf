/*
 * Rewrites parsed SQL expressions on top of BaseExprRewriter. Object names go through
 * IndexOffsets.offsetName with the configured ordinal base, and calls to INDEXOF become INSTR
 * minus one. Column expressions, bare names and terms each have their own override, and anything
 * not handled here falls back to the base rewriter.
 */
package LormeNex;

public class IndexOffsetRewriter extends BaseExprRewriter
{
    /**
     * Ordinal base handed to IndexOffsets.offsetName for every column and name; the constructor
     * replaces the initial -1.
     */
    private int ordinalBase = -1;

    public IndexOffsetRewriter(
            IndexOffsets offsets,
            int ordinalBase,
            boolean queryOnly,
            boolean ignoreErrors)
    {
        super(offsets, queryOnly, ignoreErrors);
        this.ordinalBase = ordinalBase;
    }

    @Override
    protected Expr rewriteExpression(Expr expr) throws Exception {
        // Only columns that carry an object name are renamed; any other column goes to the base
        // rewriter unchanged.
        if (expr instanceof ColumnExpr && expr.getObjectName() != null)
        {
            ObjectName name = IndexOffsets.offsetName(
                    expr.getObjectName(),
                    ordinalBase);

            // Reference comparison: a new column expression is built only when offsetName returned
            // a different object, and it keeps the original's name, arguments and option.
            if (name != expr.getObjectName())
            {
                if (expr instanceof NamedColumnExpr)
                    expr = new NamedColumnExpr(name);
                else
                {
                    if (expr.hasArgs())
                        expr = new ColumnExpr(
                                name,
                                expr.getName(),
                                expr.getArgs(),
                                expr.getOption());
                    else
                        expr = new ColumnExpr(
                                name,
                                expr.getName(),
                                expr.getOption());
                }
            }
        }
        else if (expr instanceof FunctionCall)
        {
            FunctionCall call = (FunctionCall)expr;
            // The name match ignores case. The INSTR call reuses the original arguments, distinct
            // flag and window.
            if (StringUtil.equalsIgnoreCase(call.getName(), "INDEXOF"))
            {
                FunctionCall instr = new FunctionCall(
                        "INSTR",
                        call.getArgs(),
                        call.getDistinct(),
                        call.hasArgs(),
                        call.getWindow());

                // Parenthesized so the subtraction stays one operand inside a larger expression;
                // an INSTR result of 3 becomes the zero-based index 2. This is returned directly
                // rather than through the base rewriter.
                return new ParenthesizedExpr(
                        new BinaryExpr(
                        ArithmeticOp.MINUS,
                        instr,
                        new LiteralExpr(
                                LiteralType.NUMBER,
                                "1")));
            }
        }

        return super.rewriteExpression(expr);
    }

    @Override
    protected ObjectName rewriteName(ObjectName name) throws Exception {

        // Both branches end in the base rewriter, which receives the offset name whenever
        // offsetName changed it.
        ObjectName offset = IndexOffsets.offsetName(name, ordinalBase);

        if (offset != name)
            return super.rewriteName(offset);

        return super.rewriteName(name);
    }

    @Override
    protected Term rewriteTerm(Term term) throws Exception
    {
        if (term instanceof FunctionCall)
        {
            FunctionCall call = (FunctionCall)term;
            if (StringUtil.equalsIgnoreCase(call.getName(), "INDEXOF"))
            {
                FunctionCall instr = new FunctionCall(
                        "INSTR",
                        call.getArgs(),
                        call.getDistinct(),
                        call.hasArgs(),
                        call.getWindow());

                // Same INDEXOF to INSTR minus 1 rewrite as in rewriteExpression, but without the
                // parentheses.
                return new BinaryExpr(
                        ArithmeticOp.MINUS,
                        instr,
                        new LiteralExpr(
                                LiteralType.NUMBER,
                                "1"));
            }
        }

        return super.rewriteTerm(term);
    }
}
