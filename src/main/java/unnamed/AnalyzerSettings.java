package unnamed;

// settings of an analyzer; nothing reads one yet
public class AnalyzerSettings {
}
