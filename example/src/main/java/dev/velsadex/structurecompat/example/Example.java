package dev.velsadex.structurecompat.example;

public final class Example {
    public static void main(String[] args) {
    }
}
